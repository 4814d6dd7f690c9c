/*
 * Renders the default view for every request and returns the location that rendering left.
 */
package jp.dranobex.rreplay.data;

public final class BlankPage extends AppController {
    public BlankPage(DbHelper paramDbHelper, String paramString) {
        super(paramDbHelper, paramString);
    }

    @Override
    public final String handleRequest() {
        renderView("");
        return this.location;
    }
}

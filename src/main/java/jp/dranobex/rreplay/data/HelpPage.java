/*
 * Answers every request by redirecting to the first help page and returning that location.
 */
package jp.dranobex.rreplay.data;

public final class HelpPage extends AppController {
    public HelpPage(DbHelper paramDbHelper, String paramString) {
        super(paramDbHelper, paramString);
    }

    @Override
    public final String handleRequest() {
        redirect("/pages/helps001");
        return location;
    }
}

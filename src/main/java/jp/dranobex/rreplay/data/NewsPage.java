/*
 * Renders the news view. The test action renders the same view after switching to the layout named
 * none.
 */
package jp.dranobex.rreplay.data;

public final class NewsPage extends AppController {
    public NewsPage(DbHelper paramDbHelper, String paramString) {
        super(paramDbHelper, paramString);
    }

    @Override
    public final String handleRequest() {
        String str1 = this.settings.getString("/action");
        if (str1.equals("news")) {

            renderView("");
        }

        if (str1.equals("test")) {
            // The layout name is set before renderView is called.
            this.layoutName = "none";
            renderView("");
        }

        // Unknown actions still get the default view.
        if (isBlank(this.location)) {
            renderView("");
        }

        return this.location;
    }
}

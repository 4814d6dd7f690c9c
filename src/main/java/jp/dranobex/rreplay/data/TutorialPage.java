/*
 * Serves the tutorial screens under the tutorial layout. The constructor sets the background image
 * param for each of them. tuto01 takes the user's name and game name: it decodes them, normalizes
 * spaces, fills gaps through a fallback chain and validates them. It then shows the input form,
 * the confirm view, or saves the names and redirects to named. tuto05 and end both set init_seq to
 * 100, and end then redirects to the girl list with status 303. named sets a fixed text as its
 * location; any other action renders the view named after the action.
 */
package jp.dranobex.rreplay.data;

public final class TutorialPage extends AppController {
    public TutorialPage(DbHelper paramDbHelper, String paramString) {
        super(paramDbHelper, paramString);
        putParam("bg", "/img/tutorial/bg_tuto.png");
    }

    @Override
    public final String handleRequest() {
        this.layoutName = "tutorial";
        String str = this.settings.getString("/action");

        if (str.equals("tuto01")) { // user_name
            JsonObject user;
            JsonObject err;

            // A random pair is fetched on every tuto01 request and used only when both typed and
            // hidden names are blank.
            JsonObject randomNameObj =ItemRepository.randomNames();

            err = new JsonObject();
            String user_name = getParam("name");
            String game_name = getParam("game_name");
            user_name =DbHelper.urlDecode(user_name);
            game_name =DbHelper.urlDecode(game_name);
            // Full-width spaces become ASCII spaces before trimming, so a name made only of
            // full-width spaces counts as blank.
            user_name =user_name.replaceAll("　", " ").trim();
            game_name =game_name.replaceAll("　", " ").trim();

            // Each name falls back first to its hidden field, then to the other name, then to the
            // random name.
            if (isBlank(user_name)) {

                user_name =DbHelper.urlDecode(getParam("hidden_name"));
            }
            if (isBlank(game_name)) {

                game_name = DbHelper.urlDecode(getParam("hidden_game_name"));
            }
            if (isBlank(user_name)) {
                user_name = game_name;
            }
            if (isBlank(game_name)) {
                game_name = user_name;
            }
            if (isBlank(user_name)) {
                user_name = randomNameObj.getString("user_name");
            }
            if (isBlank(game_name)) {
                game_name = randomNameObj.getString("game_name");
            }

            // inputed decides whether the errors are shown, and write decides whether the names
            // are saved.
            boolean wited = !isBlank(getStringParam("inputed", "0"));
            boolean _write = !isBlank(getStringParam("write", "0"));
            boolean hasInput = wited || _write;

            if (isBlank(user_name)) {
                err.setValue("no_name", 1);
            }
            if (isBlank(game_name)) {
                err.setValue("no_name", 1);
            }
            // A name longer than 5 characters sets the over error. For example, a 6-character name
            // fails and a 5-character name passes.
            if (user_name.length()> 5) {
                err.setValue("over", 1);
            }
            if (game_name.length() > 5) {
                err.setValue("over", 1);
            }
            putParam("game_name", game_name);
            putParam("name", user_name);

            if (wited) {
                putParam("error", err);
            } else {
                putParam("error", new JsonObject());
            }
            // Errors, or neither flag, show the form tuto01a. write with no errors saves the names
            // and redirects. inputed alone shows the confirm view tuto01b.
            if (!isBlank(err) || !hasInput) {
                renderView("tuto01a");
            } else if (_write) {
                user = this.user;
                user.putNested("User","init_seq", 1);
                user.putNested("User","game_name", game_name);
                user.putNested("User","name", user_name);
                // The update writes only the three columns listed, with init_seq set to 1.
                getUserTable().updateWhere(user, "", "init_seq,game_name,name");
                redirectWithStatus("/tutorials/named", 303);
            } else {
                renderView("tuto01b");
            }
        }


        if (str.equals("tuto05")) {
            getUserTable().updateWhere(new JsonObject("init_seq", Integer.toString(100)), "", "init_seq");
        }

        if (str.equals("named")) {
            this.layoutName = "simple";
            // Setting location directly means the fallback below does not render a view for this
            // action.
            this.location = "名前登録終了";
        }

        if (str.equals("end")) {
            getUserTable().updateWhere(new JsonObject("init_seq", Integer.toString(100)), "", "init_seq");
            redirectWithStatus("/girls/", 303);
        }

        // Remaining tutorial steps render the view named after the action.
        if (isBlank(this.location)) {
            renderView(str);
        }

        return this.location;
    }
}

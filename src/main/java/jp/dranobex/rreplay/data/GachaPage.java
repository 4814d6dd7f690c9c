/*
 * Serves the premium gacha screens: showing a gacha's album, confirming a draw and paying love
 * items to get a result. The fields are filled right after the AppController constructor returns,
 * so the request parameters they read must already be in place by then. These fields are the gacha
 * number, its config, the parsed album list and the user's gacha row, and every action shares
 * them. The confirm action sets the stored result to 0. The result action draws only while that
 * result is blank; otherwise it shows the last drawn girl and script. The album and result views
 * also get a completed flag from comparing the user's albums with the gacha's album count.
 */
package jp.dranobex.rreplay.data;

public final class GachaPage extends AppController {
    private GachaRepository gachaRepo = new GachaRepository(this);

    /**
     * A request without gacha_no falls back to gacha 1.
     */
    private int gachaNo = getIntParam("gacha_no", 1);


    private JsonObject gachaInfo = GachaRepository.getGachaConfig(gachaNo);

    /**
     * The size of this list is the total that checkCompleted compares the user's albums against.
     */
    private JsonObject albumList = this.gachaRepo.parseGachas(gachaInfo);

    /**
     * The number of love items one draw costs. Confirm and result both compare itemCount with it;
     * for example, 14 in stock is below 15 and gets gacha_love_none.
     */
    private int loveCost = 15;
    private JsonObject userGacha = this.gachaRepo.getOrCreateGachaNo(gachaNo);

    public GachaPage(DbHelper paramDbHelper, String paramString) {
        super(paramDbHelper, paramString);
    }

    /**
     * Sets the completed param to "1" when the counts match and to "" otherwise, and returns the
     * same flag. With 12 albums out of 12 it gives "1"; with 11 out of 12 it gives "".
     */
    private boolean checkCompleted(JsonObject paramJsonObject, int paramInt) {
        boolean bool;
        if (paramJsonObject.size() == paramInt) {
            bool = true;
        } else {
            bool = false;
        }
        if (bool) {
            putParam("completed", "1");
        } else {
            putParam("completed", "");
        }
        return bool;
    }

    @Override
    public final String handleRequest() {
        String action = this.settings.getString("/action");
        action.equals("gacha_select");
        if (action.equals("gacha")) {
            JsonObject userAlbums = this.gachaRepo.getGachaEvents(this.gachaNo);
            putParam("userAlbumList", userAlbums);
            putParam("userGachaInfo", this.gachaRepo.getOrCreateGachaNo(this.gachaNo));
            // Numbers below 10 get a leading zero, so gacha 3 renders gacha03 and gacha 12 renders
            // gacha12.
            if (this.gachaNo < 10) {
                renderView("gacha0" + Integer.toString(this.gachaNo));
            } else {
                renderView("gacha" + Integer.toString(this.gachaNo));
            }
            checkCompleted(userAlbums, this.albumList.size());
        }
        if (action.equals("gacha_confirm")) {
            // The result is reset before the love check, so any confirm visit re-arms the next
            // draw.
            getUserGachaTable().updateById(this.userGacha.getNestedInt("UserGacha", "id"), new JsonObject("result", "0"));
            if (!isBlank(getParam("love"))) {
                if (this.itemCount < this.loveCost) {
                    renderView("gacha_love_none");
                } else {
                    renderView("gacha_love");
                }
            }
        }
        if (action.equals("gacha_result")) {
            JsonObject userAlbums;
            // A draw happens only while the stored result is blank.
            if (isBlank(this.userGacha.getNestedInt("UserGacha", "result"))) {
                int useLove = getIntParam("love", 0);
                JsonObject lot = null;
                // A love parameter of 0 or absent sends the user back to gacha selection instead
                // of drawing.
                if (useLove > 0) {
                    int loveNum = this.userGacha.getNestedInt("UserGacha", "love_num") + 1;
                    this.userGacha.putNested("UserGacha", "love_num", Integer.valueOf(loveNum));
                    lot = this.gachaRepo.selectGacha(this.gachaInfo);
                    if (this.itemCount < this.loveCost) {
                        respond("fail");
                        // Nothing is drawn or paid; the confirm page tells that love is short.
                        redirect("/gacha_premiums/gacha_confirm?gacha_no=" + this.gachaNo + "&love=1");
                    }
                    // The cost is sent as a signed string, for example "-15" when loveCost is 15.
                    getUserItemTable().updateById(this.userItem.getNestedInt("UserItem", "id"), new JsonObject("num", "-" + Integer.toString(this.loveCost)));
                    this.context.incrementTransactionCount(this.loveCost);
                } else {
                    redirect("/gacha_premiums/gacha_select");
                }
                // The drawn lot rides on userGacha, which is the only argument applyLot receives.
                this.userGacha.setValue("LotInfo", lot);
                this.gachaRepo.applyLot(this.userGacha);
            }
            String lastGirlId = this.userGacha.getNestedString("UserGacha", "last_girl_id");
            String lastScript = this.userGacha.getNestedString("UserGacha", "last_script");
            JsonObject eventInfo = getEventTable().findByColumn("script_name", lastScript);
            userAlbums = this.gachaRepo.getGachaEvents(this.gachaNo);
            putParam("userAlbumList", userAlbums);
            putParam("girl_id", lastGirlId);
            putParam("script_name", lastScript);
            putParam("eventInfo", eventInfo);
            putParam("userGachaInfo", this.userGacha);
            // The love row is read again after payment, so loveInfo shows the count left after
            // this draw.
            this.userItem = getUserItemTable().findById("item_id", 1);
            putParam("loveInfo", this.userItem);
            checkCompleted(userAlbums, this.albumList.size());
        }

        // Any action that set no location still gets the default view.
        if (isBlank(location)) {
            renderView("");
        }


        return location;
    }
}

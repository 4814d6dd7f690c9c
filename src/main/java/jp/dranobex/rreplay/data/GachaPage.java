package jp.dranobex.rreplay.data;

public final class GachaPage extends AppController {
    private GachaRepository gachaRepo = new GachaRepository(this);

    private int gachaNo = getIntParam("gacha_no", 1);


    private JsonObject gachaInfo = GachaRepository.getGachaConfig(gachaNo);

    private JsonObject albumList = this.gachaRepo.parseGachas(gachaInfo);

    private int loveCost = 15;
    private JsonObject userGacha = this.gachaRepo.getOrCreateGachaNo(gachaNo);

    public GachaPage(DbHelper paramDbHelper, String paramString) {
        super(paramDbHelper, paramString);
    }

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
        String str = this.settings.getString("/action");
        str.equals("gacha_select");
        if (str.equals("gacha")) {
            JsonObject jsonObject1 = this.gachaRepo.getGachaEvents(this.gachaNo);
            putParam("userAlbumList", jsonObject1);
            putParam("userGachaInfo", this.gachaRepo.getOrCreateGachaNo(this.gachaNo));
            if (this.gachaNo < 10) {
                renderView("gacha0" + Integer.toString(this.gachaNo));
            } else {
                renderView("gacha" + Integer.toString(this.gachaNo));
            }
            checkCompleted(jsonObject1, this.albumList.size());
        }
        if (str.equals("gacha_confirm")) {
            getUserGachaTable().updateById(this.userGacha.getNestedInt("UserGacha", "id"), new JsonObject("result", "0"));
            if (!isBlank(getParam("love"))) {
                if (this.loveCount < this.loveCost) {
                    renderView("gacha_love_none");
                } else {
                    renderView("gacha_love");
                }
            }
        }
        if (str.equals("gacha_result")) {
            JsonObject jsonObject3;
            if (isBlank(this.userGacha.getNestedInt("UserGacha", "result"))) {
                int i = getIntParam("love", 0);
                JsonObject jsonObject2 = null;
                if (i > 0) {
                    int j = this.userGacha.getNestedInt("UserGacha", "love_num") + 1;
                    this.userGacha.putNested("UserGacha", "love_num", Integer.valueOf(j));
                    jsonObject2 = this.gachaRepo.selectGacha(this.gachaInfo);
                    if (this.loveCount < this.loveCost) {
                        respond("fail");
                        // Nothing is drawn or paid; the confirm page tells that love is short.
                        redirect("/gacha_premiums/gacha_confirm?gacha_no=" + this.gachaNo + "&love=1");
                    }
                    getUserItemTable().updateById(this.userItem.getNestedInt("UserItem", "id"), new JsonObject("num", "-" + Integer.toString(this.loveCost)));
                    this.context.incrementTransactionCount(this.loveCost);
                } else {
                    redirect("/gacha_premiums/gacha_select");
                }
                this.userGacha.setValue("LotInfo", jsonObject2);
                this.gachaRepo.applyLot(this.userGacha);
            }
            String str1 = this.userGacha.getNestedString("UserGacha", "last_girl_id");
            String str2 = this.userGacha.getNestedString("UserGacha", "last_script");
            JsonObject jsonObject4 = getEventTable().findByColumn("script_name", str2);
            jsonObject3 = this.gachaRepo.getGachaEvents(this.gachaNo);
            putParam("userAlbumList", jsonObject3);
            putParam("girl_id", str1);
            putParam("script_name", str2);
            putParam("eventInfo", jsonObject4);
            putParam("userGachaInfo", this.userGacha);
            this.userItem = getUserItemTable().findById("item_id", 1);
            putParam("loveInfo", this.userItem);
            checkCompleted(jsonObject3, this.albumList.size());
        }

        if (isBlank(location)) {
            renderView("");
        }


        return location;
    }
}

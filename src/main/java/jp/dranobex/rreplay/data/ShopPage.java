package jp.dranobex.rreplay.data;

public final class ShopPage extends AppController {
    public ShopPage(DbHelper paramDbHelper, String paramString) {
        super(paramDbHelper, paramString);
    }

    @Override
    public final String handleRequest() {
        String str1 = this.settings.getString("/action");
        if (str1.equals("items")) {
            JsonObject jsonObject1 = getItemTable().findAll("sell=1;joins;user_items;user_items.item_id = items.id");
            JsonObject localJsonObject = new JsonObject(Integer.toString(6) + "," + Integer.toString(7) + "," + Integer.toString(12) + "," + Integer.toString(10) + "," + Integer.toString(11), "");
            for (int i = 0; i < jsonObject1.size(); i++) {
                JsonObject jsonObject2 = jsonObject1.getObjectAt(i);
                int j = jsonObject2.getNestedInt("Item", "id");
                int k = jsonObject2.getNestedInt("Item", "price");

                int l = (int) Math.floor((double) this.loveCount / k);
                if (l > 10) {
                    l = 10;
                }
                String str2;
                if (localJsonObject.containsKey(Integer.toString(j))) {

                    str2 = "<select name='item_num'>";
                    for (int m = 1; m <= l; m++) {
                        str2 = str2 + "<option value='" + Integer.toString(m) + "'>" + Integer.toString(m) + "</option>";
                    }
                    str2 = str2 + "</select>個　";
                } else {

                    str2 = "<input type='hidden' name='item_num' value='1'>";
                }

                jsonObject2.setValue("item_num_tag", str2);
            }

            putParam("itemList", jsonObject1);
            this.controllerName = "shop";
        }
        if (str1.equals("item_bag")) {
            JsonObject localJsonObject = getUserItemTable().findAll("user_items.num > 0;joins;items;items.id=user_items.item_id;");
            putParam("userItemList", localJsonObject);
            this.controllerName = "bag";
        }
        if (str1.equals("exchange_confirm")) {
            if (getParam("layout").equals("popup")) {
                this.layoutName = "popup";
            }
            int i = parseIntOrZero(getParam("item_id"));
            this.userRecord.loadExchangeInfo(i);
            getIntParam("item_num", 1);
            String str2 = getParam("girl_id");
            getParam("id");
            getParam("step");
            this.controllerName = "shop";
            if (isEqual(i, 8)) {
                JsonObject jsonObject2 = this.stateService.loadGirl(str2);

                String str5 = jsonObject2.getNestedString("Event", "part");
                boolean bool = false;
                if ((str5.equals("DATE")) || (str5.equals("ENDING"))) {
                    bool = true;
                }
                    if (!isBlank(jsonObject2.getNestedString("State", "clear_datetime"))) {
                        bool = false;
                    }
                    if (!bool) {
                        renderView("exchange_no");
                    }

            }
        }
        if (str1.equals("exchange_result")) {
            if (getParam("layout").equals("popup")) {
                this.layoutName = "popup";
            }
            if (!isBlank(getParam("cancel"))) {
                redirect("/frames/close?layout=close");
            }
            int i = parseIntOrZero(getParam("item_id"));
                if (!isEqual(parseIntOrZero(getParam("before_love")), this.loveCount)) {
                    redirect("/girls?layout=live2D");
                }
                String str2 = this.userRecord.exchangeItem(i);
                if (!str2.equals("OK")) {
                    respond(str2);
                }
                this.controllerName = "shop";

        }
        if (str1.equals("use_confirm")) {
            this.layoutName = "popup";
            String str2 = getParam("item_id");
            JsonObject localJsonObject = getUserItemTable().findOne("item_id=" + parseIntOrZero(str2) + ";" + this.joinsItems);
            putParam("userItemInfo", localJsonObject);
            this.controllerName = "bag";
        }
        if (str1.equals("use_result")) {
            if (!isBlank(getParam("cancel"))) {
                redirectWithStatus("/frames/close?layout=close", 303);
            }
            this.layoutName = "popup";
            int i = getIntParam("item_id", 0);
            int j = getIntParam("item_num", 1);
            int k = getIntParam("use_num", 1);
            if (getParam("use_all").length() > 0) {

                k = this.userState.getNestedInt("UserState", "action_max");
            }

                JsonObject localJsonObject = getUserItemTable().findOne("item_id=" + i + ";" + this.joinsItems);
                if (!isEqual(j, localJsonObject.getNestedInt("UserItem", "num"))) {
                    redirectWithStatus("/frames/close?layout=close", 303);
                }
                if (isEqual(localJsonObject.getNestedInt("UserItem", "num"), 0)) {
                    redirectWithStatus("/frames/close?layout=close", 303);
                }
                String str2 = this.userRecord.useItem(i, k);
                if (!str2.equals("OK")) {
                    respond(str2);
                }

                putParam("userItemInfo", localJsonObject);
                this.controllerName = "bag";

        }
        if (str1.equals("add")) {
            String str2 = getParam("num");
            getUserItemTable().saveByKey("item_id=1", new JsonObject("num", "+" + parseIntOrZero(str2)));
            renderOk(getUserItemTable().findById("item_id", 1));
        }

        if (isBlank(this.location)) {
            renderView("");
        }

        return this.location;
    }
}

/*
 * Serves the item shop and the item bag. The shop covers listing sold items with quantity
 * controls, the bag lists owned items, and the exchange and use actions each have a confirm and a
 * result step. The add action tops up item 1. Each action sets controllerName to shop or bag, and
 * the closing renderView runs only when no redirect or other reply has set a location. The result
 * steps compare form values with the current counts before calling userRecord, and they show any
 * reply other than "OK" through respond.
 */
package jp.dranobex.rreplay.data;

public final class ShopPage extends AppController {
    public ShopPage(DbHelper paramDbHelper, String paramString) {
        super(paramDbHelper, paramString);
    }

    @Override
    public final String handleRequest() {
        String action = this.settings.getString("/action");
        if (action.equals("items")) {
            // Selects the sold items joined with the user's rows for those items.
            JsonObject items = getItemTable().findAll("sell=1;joins;user_items;user_items.item_id = items.id");
            // Only the keys of this object are used. They are the item ids that get a quantity
            // selector, and all other items get a hidden quantity of 1.
            JsonObject countableIds = new JsonObject(Integer.toString(6) + "," + Integer.toString(7) + "," + Integer.toString(12) + "," + Integer.toString(10) + "," + Integer.toString(11), "");
            for (int i = 0; i < items.size(); i++) {
                JsonObject item = items.getObjectAt(i);
                int itemId = item.getNestedInt("Item", "id");
                int price = item.getNestedInt("Item", "price");

                // The affordable count is floor(itemCount / price), capped at 10. For example, 47
                // in stock at price 15 gives 3 options, and 300 gives 10. A price of 0 makes the
                // double division infinite; that casts to Integer.MAX_VALUE, which the cap turns
                // into 10.
                int maxNum = (int) Math.floor((double) this.itemCount / price);
                if (maxNum > 10) {
                    maxNum = 10;
                }
                String numTag;
                if (countableIds.containsKey(Integer.toString(itemId))) {

                    numTag = "<select name='item_num'>";
                    // With a maxNum of 0 the select has no options.
                    for (int m = 1; m <= maxNum; m++) {
                        numTag = numTag + "<option value='" + Integer.toString(m) + "'>" + Integer.toString(m) + "</option>";
                    }
                    numTag = numTag + "</select>個　";
                } else {

                    numTag = "<input type='hidden' name='item_num' value='1'>";
                }

                item.setValue("item_num_tag", numTag);
            }

            putParam("itemList", items);
            this.controllerName = "shop";
        }
        if (action.equals("item_bag")) {
            JsonObject userItems = getUserItemTable().findAll("user_items.num > 0;joins;items;items.id=user_items.item_id;");
            putParam("userItemList", userItems);
            this.controllerName = "bag";
        }
        if (action.equals("exchange_confirm")) {
            if (getParam("layout").equals("popup")) {
                this.layoutName = "popup";
            }
            int itemId = parseIntOrZero(getParam("item_id"));
            // Loads the exchange details for the chosen item before the checks below.
            this.userRecord.loadExchangeInfo(itemId);
            getIntParam("item_num", 1);
            String girlId = getParam("girl_id");
            getParam("id");
            getParam("step");
            this.controllerName = "shop";
            // Item 8 can be exchanged only for a girl whose current event part is DATE or ENDING
            // and who has no clear_datetime. Any other case renders exchange_no.
            if (isEqual(itemId, 8)) {
                JsonObject girl = this.stateService.loadGirl(girlId);

                String part = girl.getNestedString("Event", "part");
                boolean exchangeable = false;
                if ((part.equals("DATE")) || (part.equals("ENDING"))) {
                    exchangeable = true;
                }
                    if (!isBlank(girl.getNestedString("State", "clear_datetime"))) {
                        exchangeable = false;
                    }
                    if (!exchangeable) {
                        renderView("exchange_no");
                    }

            }
        }
        if (action.equals("exchange_result")) {
            if (getParam("layout").equals("popup")) {
                this.layoutName = "popup";
            }
            // A cancel parameter closes the popup frame.
            if (!isBlank(getParam("cancel"))) {
                redirect("/frames/close?layout=close");
            }
            int itemId = parseIntOrZero(getParam("item_id"));
                // before_love must equal the current itemCount. If the count changed since the
                // confirm page was shown, the user goes to the girl list instead.
                if (!isEqual(parseIntOrZero(getParam("before_love")), this.itemCount)) {
                    redirect("/girls?layout=live2D");
                }
                // Performs the exchange. A reply other than "OK" is sent back through respond.
                String result = this.userRecord.exchangeItem(itemId);
                if (!result.equals("OK")) {
                    respond(result);
                }
                this.controllerName = "shop";

        }
        if (action.equals("use_confirm")) {
            this.layoutName = "popup";
            String itemId = getParam("item_id");
            // Reads the user's row for the item, joined to its item details, for the confirm
            // popup.
            JsonObject userItem = getUserItemTable().findOne("item_id=" + parseIntOrZero(itemId) + ";" + this.joinsItems);
            putParam("userItemInfo", userItem);
            this.controllerName = "bag";
        }
        if (action.equals("use_result")) {
            if (!isBlank(getParam("cancel"))) {
                redirectWithStatus("/frames/close?layout=close", 303);
            }
            this.layoutName = "popup";
            int itemId = getIntParam("item_id", 0);
            int itemNum = getIntParam("item_num", 1);
            int useNum = getIntParam("use_num", 1);
            // use_all replaces the requested count with the user's action_max.
            if (getParam("use_all").length() > 0) {

                useNum = this.userState.getNestedInt("UserState", "action_max");
            }

                JsonObject userItem = getUserItemTable().findOne("item_id=" + itemId + ";" + this.joinsItems);
                // The item_num posted by the form must equal the current stock, and that stock
                // must be nonzero; otherwise the popup closes with status 303.
                if (!isEqual(itemNum, userItem.getNestedInt("UserItem", "num"))) {
                    redirectWithStatus("/frames/close?layout=close", 303);
                }
                if (isEqual(userItem.getNestedInt("UserItem", "num"), 0)) {
                    redirectWithStatus("/frames/close?layout=close", 303);
                }
                // Uses the item. A reply other than "OK" is sent back through respond.
                String result = this.userRecord.useItem(itemId, useNum);
                if (!result.equals("OK")) {
                    respond(result);
                }

                putParam("userItemInfo", userItem);
                this.controllerName = "bag";

        }
        if (action.equals("add")) {
            String num = getParam("num");
            // Adds num to item 1 as a signed string, for example "+5" for num=5. It then replies
            // with the row read back afterwards.
            getUserItemTable().saveByKey("item_id=1", new JsonObject("num", "+" + parseIntOrZero(num)));
            renderOk(getUserItemTable().findById("item_id", 1));
        }

        // Actions that set no location render the default view.
        if (isBlank(this.location)) {
            renderView("");
        }

        return this.location;
    }
}

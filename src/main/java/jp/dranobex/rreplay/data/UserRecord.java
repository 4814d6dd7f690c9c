/*
 * Handles using items and exchanging love for items, writes the changes to the user tables and
 * publishes view values through controller.putParam. useItem and exchangeItem both send stamina
 * and ability items to applyItemEffect, which writes the state change and the message.
 * publishLoveCost works out the love left from the controller's cached itemCount and returns the
 * cached userItem row. exchangeItem then lowers that row's num and writes it back. The counts are
 * changed by passing signed strings such as "+15" or "-2" as column values. The controller's
 * userState, userItem and itemCount must be loaded before these calls.
 */
package jp.dranobex.rreplay.data;

public final class UserRecord extends BaseController {

    // 用户相关数据写回接口
    private AppController controller;

    public UserRecord(AppController controller) {
        super(controller.context);
        this.controller = controller;
    }

    /**
     * Every view value in this class goes through this method to the controller.
     */
    private void putResult(String name, Object value) {
        controller.putParam(name, value);
    }

    // 3 when the event has an image, otherwise 2
    private static int eventImageFlag(JsonObject eventRow) {
        return !isBlank(eventRow.getNestedString("Event", "image")) ? 3 : 2;
    }

    /**
     * Applies items 1, 10, 11 and 12 for useCount uses and publishes the view results. Item 1
     * raises action_num by useCount and counts useCount transactions. Items 10–12 raise an ability
     * by five per use, e.g. useCount 3 gives "+15". Other ids publish nothing.
     */
    private String applyItemEffect(int itemId, int useCount) {
        String plus;
        String message;
        switch (itemId) {
            case 1:
                plus = "+" + useCount;
                // The stamina change goes to the UserState row with id 0.
                getUserStateTable().updateById(0, new JsonObject("action_num", plus));
                context.incrementTransactionCount(useCount);
                message = "体力が " + plus + " されました";
                break;
            case 10:
                plus = "+" + (useCount * 5);
                getUserStateTable().updateById(0, new JsonObject("ability_point2", plus));
                message = "優しさが " + plus + " されました";
                break;
            case 11:
                plus = "+" + (useCount * 5);
                getUserStateTable().updateById(0, new JsonObject("ability_point3", plus));
                message = "忍耐力が " + plus + " されました";
                break;
            case 12:
                plus = "+" + (useCount * 5);
                getUserStateTable().updateById(0, new JsonObject("ability_point1", plus));
                message = "センスが " + plus + " されました";
                break;
            default:
                // An unknown id returns before anything is published, and neither caller checks
                // this return value.
                return "not use item_id";
        }
        putResult("use_num", Integer.valueOf(useCount));
        putResult("plus", plus);
        putResult("url", "/frames/close?layou=close");
        putResult("next", "戻る");
        putResult("message", message);
        return "OK";
    }

    /**
     * Only publishes the cost and the love left (itemCount minus cost, e.g. 120 − 50 = 70) and
     * returns the cached userItem row. Nothing is written here, and no lower bound stops
     * after_love from going negative.
     */
    private JsonObject publishLoveCost(int cost) {
        int after = controller.itemCount - cost;
        putResult("exchange_love", Integer.valueOf(cost));
        putResult("after_love", Integer.valueOf(after));
        return controller.userItem;
    }

    /**
     * Uses {@code itemNum} of the user's item {@code itemId}.
     * Returns "OK", "zero item item_id" or "can not use".
     */
    public final String useItem(int itemId, int itemNum) {
        String ret;
        // An itemNum below one counts as one use.
        if (itemNum < 1) itemNum = 1;
        // The item row is looked up by item_id, not by its own id.
        JsonObject userItem = getUserItemTable().findById("item_id", itemId);
        // With none held, only the message is returned: nothing is written or published, not even
        // cancel.
        if (isEqual(userItem.getNestedInt("UserItem", "num"), 0)) {
            ret = "zero item item_id";
        } else {
            // Uses never exceed the held count.
            if (itemNum > userItem.getNestedInt("UserItem", "num")) itemNum = userItem.getNestedInt("UserItem", "num");
            // Stamina is also capped by the room left below action_max and by the num of the
            // cached userItem row. Example: action_num 5, action_max 8, 10 held and 6 asked gives
            // 6, which the room of 3 cuts to 3.
            if (isEqual(itemId, 1)) {
                JsonObject st = this.controller.userState;
                int actionNum = st.getNestedInt("UserState", "action_num");
                int room = st.getNestedInt("UserState", "action_max") - actionNum;
                if (itemNum > room) itemNum = room;
                JsonObject ui = this.controller.userItem;
                if (itemNum > ui.getNestedInt("UserItem", "num")) itemNum = ui.getNestedInt("UserItem", "num");
                // With no room left it returns "OK" with use_num 0 and plus 0, and writes nothing.
                if (isEqual(itemNum, 0)) {
                    putResult("use_num", Integer.valueOf(0));
                    putResult("plus", Integer.valueOf(0));
                    return "OK";
                }
            }
            switch (itemId) {
                case 1: case 10: case 11: case 12:
                    // Only a usable item is taken off the held count.
                    getUserItemTable().updateById(userItem.getNestedInt("UserItem", "id"), new JsonObject("num", "-" + Integer.toString(itemNum)));
                    applyItemEffect(itemId, itemNum);
                    putResult("cancel", "0");
                    ret = "OK";
                    break;
                default:
                    // Other items publish cancel "1" and leave the held count unchanged.
                    putResult("cancel", "1");
                    ret = "can not use";
                    break;
            }
        }
        return ret;
    }

    /**
     * Loads the item info for {@code itemId} and the love left after paying for it.
     * For albums the item depends on the album row; item 8 redirects to the
     * time-warp date when the user already owns one.
     */
    public final JsonObject loadExchangeInfo(int itemId) {
        // The girl id comes from the request parameters.
        String girlId = controller.getParam("girl_id");
        switch (itemId) {
            // Both album items are replaced by the result of eventImageFlag, so the price read is
            // that of item 3 when the event has an image and of item 2 when it has none.
            case 2: case 3:
                int step = parseIntOrZero(controller.getParam("step"));
                JsonObject ui = this.controller.stateService.loadAlbumInfo(girlId, step);
                int flag = eventImageFlag(ui);
                putResult("userAlbumInfo", ui);
                itemId = flag;
                break;
            case 8:
                String where = "item_id=8;num > 0";
                // The redirect happens only when findOne returns a row that is not blank.
                if (!isBlank(getUserItemTable().findOne(where)))
                    controller.redirectWithStatus("/girls/script_view?timewarp=1&girl_id=" + girlId + "&layout=live2D", 303);
                break;
            default:
                break;
        }
        // The love cost published here is the price of one unit.
        JsonObject itemInfo = getItemTable().findById("id", itemId);
        int price = itemInfo.getNestedInt("Item", "price");
        putResult("itemInfo", itemInfo);
        publishLoveCost(price);
        return itemInfo;
    }

    /**
     * Exchanges love for {@code itemId}, applies the item and publishes the
     * result for the view.
     */
    public final String exchangeItem(int itemId) {
        String girlId = controller.getParam("girl_id");
        // A missing item_num counts as one.
        int itemNum = parseIntOrZero(controller.getStringParam("item_num", "1"));
        JsonObject itemInfo = getItemTable().findById("id", itemId);
        // A quantity below one, or one costing more love than is held, exchanges nothing and
        // closes the popup as its cancel button does.
        if (itemNum < 1 || (long) itemNum * itemInfo.getNestedInt("Item", "price") > controller.itemCount)
            controller.redirect("/frames/close?layout=close");
        // The "id" parameter becomes the option_id saved for item 4.
        String scriptId = controller.getParam("id");
        String next;
        String url;
        int cancel;
        switch (itemId) {
            case 2: case 3:
                int step = parseIntOrZero(controller.getParam("step"));
                JsonObject uai = controller.stateService.loadAlbumInfo(girlId, step);
                putResult("userAlbumInfo", uai);
                // A blank buy_flag means the album is not bought yet, so it is marked bought. A
                // bought album sets cancel to 1, and the cost later drops to zero.
                if (isBlank(uai.getNestedInt("UserAlbum", "buy_flag"))) {
                    eventImageFlag(uai);
                    getUserAlbumTable().updateById(uai.getNestedInt("UserAlbum", "id"), new JsonObject("buy_flag", "1"));
                    cancel = 0;
                } else {
                    cancel = 1;
                }
                String albumGirl = uai.getNestedString("UserAlbum", "girl_id");
                int albumStep = uai.getNestedInt("UserAlbum", "step");
                next = "思い出を見る";
                // Example: girl RR01 at step 2 gives "/girls/script_view?girl_id=RR01.replay.2".
                url = "/girls/script_view?girl_id=" + albumGirl + ".replay." + albumStep;
                break;
            case 4:
                // Saves one category-0 option row keyed by girl and script; next and url stay
                // empty.
                getUserOptionTable().saveByKey("category=0 AND girl_id=" + quote(girlId) + " AND option_id=" + quote(scriptId), new JsonObject("category,girl_id,option_id", "0," + girlId + "," + scriptId));
                next = ""; url = ""; cancel = 0;
                break;
            case 6: {
                // Items 6 and 7 add 50 per unit to item 31 or item 32, e.g. an item_num of 2
                // writes "+100".
                String plus = "+" + Integer.toString(itemNum * 50);
                String s = "item_id=" + Integer.toString(31);
                getUserItemTable().saveByKey(s, new JsonObject("item_id,num", "31," + plus));
                next = "交換しました"; url = "/frames/close?layout=close"; cancel = 0;
                break;
            }
            case 7: {
                String plus = "+" + (itemNum * 50);
                String s = "item_id=" + Integer.toString(32);
                getUserItemTable().saveByKey(s, new JsonObject("item_id,num", "32," + plus));
                next = "交換しました"; url = "/frames/close?layout=close"; cancel = 0;
                break;
            }
            case 8:
                String s = "item_id=" + Integer.toString(8);
                // The item 8 count is raised by one.
                getUserItemTable().saveByKey(s, new JsonObject("item_id,num", Integer.toString(8) + ",+1"));
                next = "今すぐデート"; url = "/girls/script_view?timewarp=1&girl_id=" + girlId + "&layout=live2D"; cancel = 0;
                break;
            case 10: case 11: case 12:
                // Ability items used this way add five per unit to the ability and leave the held
                // item counts unchanged.
                applyItemEffect(itemId, itemNum);
                next = "交換しました"; url = "/frames/close?layout=close"; cancel = 0;
                break;
            case 27: case 28: case 29:
                // 27 unlocks RR04, 28 unlocks RR05 and 29 unlocks RR06. The item is taken off sale
                // (sell 0) and the girl is made playable (can_play 1).
                girlId = itemId == 29 ? "RR06" : itemId == 28 ? "RR05" : itemId == 27 ? "RR04" : "";
                String dec = "id=" + Integer.toString(itemId);
                getItemTable().updateWhere(new JsonObject("sell", "0"), dec, "sell");
                dec = "id=" + quote(girlId);
                getGirlTable().updateWhere(new JsonObject("can_play", "1"), dec, "can_play");
                next = "交換しました"; url = "/frames/close?layout=close"; cancel = 0;
                break;
            default:
                url = "/frames/close?layout=close"; next = "交換しました";
                cancel = 0;
                break;
        }
        // The cost is quantity times price, e.g. 2 × 50 = 100, or zero when the exchange was
        // cancelled.
        int need = itemNum * itemInfo.getNestedInt("Item", "price");
        if (cancel > 0) need = 0;
        JsonObject userItem = publishLoveCost(need);
        // The cached userItem row loses the cost and is written back through updateWhere with only
        // the "num" column named.
        userItem.putNested("UserItem", "num", Integer.valueOf(userItem.getNestedInt("UserItem", "num") - need));
        getUserItemTable().updateWhere(userItem, "", "num");
        // The transaction count grows by the love spent, and by nothing when the exchange was
        // cancelled.
        context.incrementTransactionCount(need);
        // Cancel is published here as an Integer, while useItem publishes it as the strings "0"
        // and "1".
        putResult("cancel", Integer.valueOf(cancel));
        putResult("itemInfo", itemInfo); putResult("item_name", itemInfo.getNestedString("Item", "name"));
        putResult("next", next); putResult("url", url);
        return "OK";
    }
}

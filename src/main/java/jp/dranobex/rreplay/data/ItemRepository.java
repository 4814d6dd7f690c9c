/*
 * Manages the player's save data and list paging. resetUserData empties every user table and seeds
 * a fresh start with random names. importSaveData calls resetUserData first, so each import starts
 * from those seeded rows and then overwrites or adds rows from the JSON. buildPager works out an
 * eight-row page window and writes offset and limit into the caller's pagerParam. It then
 * publishes the page numbers and links, with pagerParam embedded as "options", on the controller
 * under "pager".
 */
package jp.dranobex.rreplay.data;

import java.util.Set;

public final class ItemRepository extends BaseController {

    /**
     * Receives the pager result through putParam in buildPager; only the AppController constructor
     * sets it.
     */
    private AppController controller;

    public ItemRepository(AppController controller) {
        // The base class gets the controller's context, and the controller itself is kept for
        // publishing results.
        super(controller.context);
        this.controller = controller;
    }

    /**
     * This constructor leaves controller null.
     */
    public ItemRepository(DbHelper dbHelper) { super(dbHelper); }

    // Picks a random game name and user name.
    public static JsonObject randomNames() {
        // Some names appear twice in this list, so those are twice as likely to be drawn as the
        // others.
        String[] gameNames = {
                "海音","健太","奏太","一輝","優","優希","蒼介","拓也","大翔","哲平","大樹","春輝","優心","徹","一輝","大輔",
                "暖","隼人","拓海","佑真","一真","駿","蒼汰","瞬","浩二","碧人","一颯","瑛太","大智","瑛大","航平","優太",
                "蒼真","崇","葵","誠","勇斗","秀樹","太一","大和","大悟","剛","春翔","大晟","瑛斗","英樹","蒼空","学",
                "丈","浩","海斗","晴","直人","海翔","朔也","樹","哲也","岳","奏音","幹太","貴大","蒼天","楓","大貴",
                 "大地","輝","湊","斗真","悠","淳","慶太","大輝","優","博之","結人","結斗","渉","拓実","結翔","大空",
                 "健一","博","蒼","聡","健太郎","虎太郎","智也","聖","光希","匠","晴琉","勇翔","蒼大","直輝","直樹","修",
                 "康平","健","詠太","春斗"
        };
        String[] userNames = {
                "ＴＡＫＩ","ＹＡＭＡ","アウト","あかぎ","アゲート","アメジスト","アリエス","イエロー","うーろん","ウノ","うりぼう","えどがわ","エメラルド",
                "エルフ","おぐ","おもち","オリーブ","オンス","カーマイン","カイザー","キートン","きなこ","キャンサー","きらきら","くうかい",
                "クーロン","けい","けん","ここあ","ゴン太","サクラ","ジェット","ジェモニ","ジェリー","シマリス ","ジル","シルバー","スーさん",
                "空","すたー","すもも","せいやん","せろり","せんたー","そえじま","そら","タウルス","たか吉","チカ","チャーリー","でーもん",
                "てつ","トープ","トミー","トム","トモ","ドライ","ナオ","ノック","のりぽん","はむりん","バルゴ","バレル","ピスケス",
                "びたみん","ひできち","ファウスト","フィート","ホーク","ポコ","ポッポ","ぽんちょ","マイセン","マイル","マサ",
                "マスター","マゼラン","マルーン","みやび","みんと","もっちん","ヤード","ゆーた","ゆーま","よっしー","らすかる",
                "リバー","リュート","りょう","りんりん","ルート","ルベライト","レオ","ロイヤル","ローズ","ロバート","ワルサー",
                "雅","空色","風来坊"
        };
        JsonObject out = new JsonObject();
        // The bounds 0 and length-1 span every index of the array; the game name and the user name
        // are drawn independently of each other.
        out.setValue("game_name", gameNames[randomBetween(0, gameNames.length-1)]);
        out.setValue("user_name", userNames[randomBetween(0, userNames.length-1)]);
        return out;
    }

    /**
     * Builds the pager for a list of {@code countInQuery} rows, eight per page.
     * Sets offset and limit on {@code pagerParam}, carries the {@code filter}
     * values into the page links and publishes the result as "pager".
     */
    public final JsonObject buildPager(int pageNum, int countInQuery, JsonObject pagerParam, JsonObject filter) {
        // Page boundary check: stay at last page if over max
        int pageCount = (int) Math.ceil(countInQuery / 8.0);
        // Example: 20 rows give ceil(20 / 8.0) = 3 pages, so a request for page 5 shows page 3.
        // With no rows pageCount is 0, this sets pageNum to 0, and the next line turns that into
        // 1.
        if (pageCount < pageNum) pageNum = pageCount;
        if (isBlank(pageNum) || pageNum <= 0) pageNum = 1;
        // Offset is the zero-based index of the first row on the page, e.g. page 3 starts at (3 -
        // 1) * 8 = 16.
        int offset = (pageNum - 1) * 8;
        // countFrom is one-based for display and stays 0 for an empty list, so the view can show 0
        // to 0.
        int countFrom = countInQuery == 0 ? 0 : offset + 1;
        // The last page is cut at the total: page 3 of 20 rows gives 16 + 8 = 24 > 20, so countTo
        // is 20 and the rows shown are 17 to 20.
        int countTo = offset + 8 > countInQuery ? countInQuery : offset + 8;
        // For an empty list lastPage is "0" while pageNum is still 1.
        String lastPage = Integer.toString(pageCount);
        String prevLink = "", prevPage = "", firstLink = "";
        String filterQuery;
        // Each filter entry becomes "&key=value" with only the value URL-encoded; substringFrom(q,
        // 1) then drops the leading "&", e.g. "&a=1&b=2" becomes "a=1&b=2".
        if (filter.size() > 0) {
            String q = "";
            for (String k : (Set<String>) filter.keySet()) {
                String v = filter.getString(k); q += "&" + k + "=" + DbHelper.urlEncode(v);
            }
            filterQuery = substringFrom(q, 1);
        } else {
            filterQuery = "";
        }
        String nextLink, nextPage, lastLink;
        // With no rows every link and page string stays empty.
        if (countInQuery > 0) {
            // Previous and first links exist only from page 2 on, and both carry the filter query.
            if (pageNum > 1) {
                prevPage = Integer.toString(pageNum - 1);
                prevLink = "?page=" + prevPage + (!isBlank(filterQuery) ? "&" + filterQuery : "");
                firstLink = "?page=1" + (!isBlank(filterQuery) ? "&" + filterQuery : "");
            }
            // Next and last links exist only before the last page; on the last page they are left
            // empty.
            if (pageNum < pageCount) {
                nextPage = Integer.toString(pageNum + 1);
                nextLink = "?page=" + nextPage + (!isBlank(filterQuery) ? "&" + filterQuery : "");
                lastLink = "?page=" + pageCount + (!isBlank(filterQuery) ? "&" + filterQuery : "");
            } else {
                nextPage = ""; lastLink = ""; nextLink = "";
            }
        } else {
            nextPage = ""; lastLink = ""; nextLink = "";
        }
        // The view query keeps the filter and the current page, e.g. an empty filter on page 2
        // gives "&page=2".
        String query = filterQuery + "&page=" + pageNum;
        // Offset and limit go into the caller's own pagerParam, so the caller can run the page
        // query with them after this returns.
        pagerParam.setValue("offset", Integer.valueOf(offset));
        pagerParam.setValue("limit", Integer.valueOf(8));
        // These comma-joined values are paired with the names in cols by position, so both lists
        // must keep the same order. The literal "1" fills firstPage and pagerParam fills options.
        String vals = pageNum + "," + countInQuery + "," + countFrom + "," + countTo + "," + pageCount + "," + query + "," +
                prevLink + "," + nextLink + "," + firstLink + "," + lastLink + "," + prevPage + "," + nextPage + "," + "1" + "," + lastPage + "," + pagerParam;
        String cols = "page,count,countFrom,countTo,pageCount,query," +
                "prevLink,nextLink,firstLink,lastLink,prevPage,nextPage,firstPage,lastPage,options";
        JsonObject result = new JsonObject(cols, vals);
        // Publishing uses the controller field, so this call needs the AppController constructor.
        controller.putParam("pager", result);
        return result;
    }

    /**
     * Replaces the user data with the rows of the given JSON save data.
     * Nothing changes when the JSON holds no rows.
     */
    public final void importSaveData(String json) {
        // The JSON text is parsed under the key "JSON" of a wrapper object, and obj is that parsed
        // top-level object.
        JsonObject root = new JsonObject(); root.putParsed("JSON", json);
        JsonObject obj = root.getObject("JSON");
        // An empty object returns before the reset, so the existing user data is kept.
        if (obj.size() > 0) {
            // After the reset the tables hold only the seeded rows, and each section below
            // overwrites or adds to them.
            resetUserData();
            JsonObject colU = obj.getObject("User");
            // User and UserState are saved with an empty key, and resetUserData left exactly one
            // row in each of those tables.
            getUserTable().saveByKey("", colU);
            JsonObject colUS = obj.getObject("UserState");
            // Whatever the save data holds, stamina is set to 8 out of a maximum of 8.
            colUS.putNested("UserState", "action_num", "8");
            colUS.putNested("UserState", "action_max", "8");
            getUserStateTable().saveByKey("", colUS);
            JsonObject colG = obj.getObject("UserGirl");
            for (String key : (Set<String>) colG.keySet()) {
                JsonObject child = colG.getObject(key);
                String girlId = child.getNestedString("UserGirl", "girl_id");
                // The id of the seeded row with the same girl_id is copied into the imported row,
                // so the update lands on that row.
                child.putNested("UserGirl", "id",
                        getUserGirlTable().findByColumn("girl_id", girlId).getNestedString("UserGirl", "id"));
                getUserGirlTable().updateWhere(child, "girl_id=" + quote(girlId), "");
            }
            JsonObject colA = obj.getObject("UserAlbum");
            for (String key : (Set<String>) colA.keySet()) {
                JsonObject child = colA.getObject(key);
                String girlId = child.getNestedString("UserAlbum", "girl_id");
                String step = child.getNestedString("UserAlbum", "step");
                // Albums are matched on girl_id and step, so the seeded step-0 albums are
                // overwritten when the save contains them.
                getUserAlbumTable().saveByKey("girl_id=" + quote(girlId) + " AND step=" + quote(step), child);
            }
            JsonObject colI = obj.getObject("UserItem");
            for (String key : (Set<String>) colI.keySet()) {
                JsonObject child = colI.getObject(key);
                String itemId = child.getNestedString("UserItem", "item_id");
                // Items are matched on item_id, so the seeded item 1 row takes the saved count.
                getUserItemTable().saveByKey("item_id=" + quote(itemId), child);
            }
            JsonObject colO = obj.getObject("UserOption");
            for (String key : (Set<String>) colO.keySet()) {
                JsonObject child = colO.getObject(key);
                // user_options was emptied by the reset and gets no seed rows, so each saved
                // option is inserted as a new row.
                getUserOptionTable().insertRow(child);
            }
        }
    }

    /**
     * Deletes all rows of the seven user tables, then seeds one user, one state row, three bought
     * albums, item 1 with a count of zero, six girls and one script row. It returns the new user
     * row.
     */
    public final JsonObject resetUserData() {
        context.executeSql("DELETE FROM users");
        context.executeSql("DELETE FROM user_states");
        context.executeSql("DELETE FROM user_albums");
        context.executeSql("DELETE FROM user_scripts");
        context.executeSql("DELETE FROM user_items");
        context.executeSql("DELETE FROM user_girls");
        context.executeSql("DELETE FROM user_options");
        JsonObject names = randomNames();
        // insertPair takes comma-separated column names and values, so the user name and the game
        // name land in name and game_name in that order.
        getUserTable().insertPair("name,game_name", "" + names.getString("user_name") + "," + names.getString("game_name"));
        getUserStateTable().insertPair("user_id", "0");
        // The step-0 album of RR01, RR02 and RR03 starts out as bought.
        getUserAlbumTable().insertPair("girl_id,step,buy_flag", "RR01,0,1");
        getUserAlbumTable().insertPair("girl_id,step,buy_flag", "RR02,0,1");
        getUserAlbumTable().insertPair("girl_id,step,buy_flag", "RR03,0,1");
        getUserItemTable().insertPair("item_id,num", "1,0");
        // RR01 to RR03 start at step 1, and RR04 to RR06 start at step 0.
        getUserGirlTable().insertPair("girl_id,step", "RR01,1");
        getUserGirlTable().insertPair("girl_id,step", "RR02,1");
        getUserGirlTable().insertPair("girl_id,step", "RR03,1");
        getUserGirlTable().insertPair("girl_id,step", "RR04,0");
        getUserGirlTable().insertPair("girl_id,step", "RR05,0");
        getUserGirlTable().insertPair("girl_id,step", "RR06,0");
        getUserScriptTable().insertPair("user_id", "0");
        // The row returned is the user row that was just inserted.
        return getUserTable().findOne("");
    }
}

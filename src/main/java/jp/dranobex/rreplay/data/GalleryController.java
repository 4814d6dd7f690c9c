/*
 * Serves the album, costume and alarm screens. handleRequest reads the action from settings and
 * runs the matching branch, which builds condition strings, reads rows through the inherited table
 * getters and stores the results with putParam. Changing a costume takes two requests:
 * costume_confirm shows a popup whose yes link carries costume_id and girl_id, then costume_result
 * writes the choice to the UserGirl row. If no branch set a location, the default view is rendered
 * before location is returned.
 */
package jp.dranobex.rreplay.data;

import java.util.Iterator;

/**
 * アルバム設定管理
 */
public final class GalleryController extends AppController {

  public GalleryController(DbHelper context, String action) {
    super(context,action);
    this.params.setValue("ALBUM_NOTE_LOVE",  8);
    this.params.setValue("ALBUM_MEMO_LOVE", 16);
  }

  private String getHomeGirlId() {
    String girl_id = userState.getNestedString("UserState","home_girl_id");
    // isBlank also treats "0" and "false" as blank, so those stored values fall back to RR01 as
    // well.
    if(isBlank(girl_id)) girl_id = "RR01";
    return girl_id;
  }

  //======================================================================================
  // コスチューム
  //======================================================================================

  private void buildCostumeList() {
    String girl_id = getStringParam("girl_id",getHomeGirlId());
    // Girls RR04 to RR06 use RR01's costume data, so their query and image paths are built from
    // RR01.
    if(girl_id.equals("RR04")) girl_id = "RR01"; //みやこ
    if(girl_id.equals("RR05")) girl_id = "RR01"; //むつみ
    if(girl_id.equals("RR06")) girl_id = "RR01"; //葵

    JsonObject userGirlInfo = getUserGirlTable().findOne("user_girls.girl_id="+quote(girl_id));
    putParam("userGirlInfo",userGirlInfo);

    // A costume is listed when it is not exchange-only (exchange = 0) or when a matching
    // user_options row of category 1 exists for the same girl and costume id.
    String conditions  = "girl_costumes.girl_id="+quote(girl_id)+" AND (exchange = 0 OR user_options.id > 0)";
           conditions += ";joins;user_options;user_options.category=1 AND girl_costumes.girl_id = user_options.girl_id ";
           conditions += " AND girl_costumes.costume_id = user_options.option_id; ";

    JsonObject userCostumeList = getGirlCostumeTable().findAll(conditions);
    // Example: girl RR02 and a costume_id whose second character is 3 give
    // /img/costume/cos_02_03.png. Only that one character of costume_id is used.
    String char_id = substringRange(girl_id,2,2);
    Iterator<String> it = userCostumeList.keySet().iterator();
    while(it.hasNext()) {
      String key = it.next();
      JsonObject costume = userCostumeList.getObject(key);
      String costume_id = costume.getNestedString("GirlCostume","costume_id");
      String img1 = substringRange(costume_id,1,1);
      costume.setValue("img","/img/costume/cos_"+char_id+"_0"+img1+".png");
    }
    putParam("userCostumeList",userCostumeList);
  }

  //======================================================================================
  // 画像
  //======================================================================================

  //アクションごとの処理
  @Override
  public final String handleRequest() {
    String action = settings.getString("/action");

    //アルバム
    if(action.equals("albums")) {
      String girl_id = getStringParam("girl_id",getHomeGirlId());
      String conditions  = "user_albums.girl_id="+quote(girl_id)+";";
      conditions += "order;user_albums.step;";
      conditions += joinsAlbumEvents;

      int pager_page = getIntParam("page",1);
      // The total is counted before the limit clause is appended, so the pager sees every album,
      // not only the current page.
      int result_count = getUserAlbumTable().count(conditions);

      JsonObject pagerInfo = new JsonObject();
      JsonObject params    = new JsonObject("girl_id",girl_id);
      itemRepository.buildPager(pager_page, result_count, pagerInfo, params);

      // Pages hold eight albums: page 3 gives offset 16 and the clause limit;16,8;.
      int offset = 8 * (pager_page - 1);
      conditions += "limit;"+Integer.toString(offset)+",8;";

      JsonObject userAlbumList = getUserAlbumTable().findAll(conditions);
      putParam("userAlbumList", userAlbumList);
      putParam("url","/albums/albums");
    }

    //アルバム個別画像
    if(action.equals("album_image")) {
      String layout = "popup";
      this.layoutName = layout;

      String girl_id = getStringParam("girl_id","RR01");
      // step passes through getIntParam and Integer.toString, so the condition receives a number.
      String step    = Integer.toString(getIntParam("step",0));

      String conditions  = "user_albums.girl_id="+quote(girl_id)+";";
             conditions += "user_albums.step="+step+";";
             conditions += "buy_flag=1;"; //購入したもののみ表示
             conditions += joinsAlbumEvents;

      JsonObject userAlbumInfo = getUserAlbumTable().findOne(conditions);
      putParam("userAlbumInfo",userAlbumInfo);
    }

    if(action.equals("costume")) buildCostumeList();

    //コスチューム変更
    if(action.equals("costume_confirm")) {
      String costume_id = getParam("costume_id");
      String girl_id    = getParam("girl_id");

      putParam("message", "コスチュームを変更しますか？");

      //変更OK/キャンセル
      String link_yes = "/albums/costume_result?costume_id="+costume_id+"&girl_id="+girl_id+"&choice=yes&layout=popup";
      String link_no  = "/frames/close?layout=close";
      putParam("link_yes",link_yes);
      putParam("link_no", link_no );
      renderWithLayout("popup_choice");
    }

    //コスチューム変更を反映
    if(action.equals("costume_result")) {
      String costume_id = getParam("costume_id");
      String girl_id    = getParam("girl_id");

      // The row is found by girl_id and its nested costume_id replaced. updateWhere then receives
      // costume_id as its third argument.
      JsonObject userGirl = getUserGirlTable().findByColumn("user_girls.girl_id",girl_id);
      userGirl.putNested("UserGirl","costume_id",costume_id);
      getUserGirlTable().updateWhere(userGirl, "", "costume_id");

      String message = "コスチュームを変更しました<br />アプリを再起動してください";
      putParam("message",message);
      putParam("link_ok","/frames/close?layout=close");
      renderWithLayout("popup_ok");
    }

    //アラーム
    if(action.equals("alarm_tab")) {
      String girl_id = getStringParam("girl_id","RR01");
      // Uses the same RR04–RR06 to RR01 mapping as buildCostumeList.
      if(girl_id.equals("RR04")) girl_id = "RR01";
      if(girl_id.equals("RR05")) girl_id = "RR01";
      if(girl_id.equals("RR06"))girl_id = "RR01";

      // Alarms are joined with user_options rows of category 0 whose option_id equals the alarm
      // pattern.
      String conditions  = "alarms.girl_id="+quote(girl_id)+";";
             conditions += "joins;user_options;user_options.category=0 ";
             conditions += " AND alarms.girl_id = user_options.girl_id ";
             conditions += " AND alarms.pattern = user_options.option_id; ";

      putParam("userAlarmList",getAlarmTable().findAll(conditions));
    }

    // The default view is rendered only when no branch has set location.
    if(location.length()==0) renderView("");
    return location;
  }
}

/*
 * Shared base for the data controllers. It holds the DbHelper context and a cache of RecordModel
 * tables that are created on first request. It also offers static helpers for second-based time
 * stamps, Japan-time weekday and time-slot calculation, splitting URLs and strings into
 * JsonObject, SQL literal quoting, and fixed index-to-label lookups. Every table getter goes
 * through getOrCreateTable, so each name maps to one RecordModel per controller. The join strings
 * are condition fragments of semicolon-separated parts that callers append to the conditions they
 * pass to table queries.
 */
package jp.dranobex.rreplay.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * 管理モデル
 */
public class BaseController {
  /**
   * Fragments take the form joins;table;condition; and are concatenated onto a query's condition
   * string. The album actions append joinsAlbumEvents this way.
   */
  public static String joinsGirlEvents  = "joins;girls;girls.id=user_girls.girl_id;"
         + "joins;events;user_girls.girl_id = events.girl_id AND user_girls.step = events.step;"
         + "joins;user_scripts;user_scripts.user_id=0;";
  public static String joinsAlbumEvents = "joins;events;events.girl_id=user_albums.girl_id AND events.step=user_albums.step;";
  public static String joinsItems       = "joins;items;items.id=user_items.item_id;";

  /**
   * Database helper handed to every RecordModel created here. It is also where respond sends its
   * output.
   */
  protected DbHelper context;
  /**
   * Map from table name to cached RecordModel, filled lazily by getOrCreateTable. The TreeMap
   * keeps the names sorted.
   */
  public    TreeMap     tables;

  /**
   * 初期化処理
   */
  public BaseController(DbHelper context) {
    this.context = context;
    this.tables  = new TreeMap();
  }

  /**
   * 日付フォーマット
   */
  public static String formatTimestamp(int time) {
    long millis;
    // A zero time means now, so formatTimestamp(0) formats the current moment. Other values are
    // seconds, and multiplying by 1000L widens them to long before any int overflow can happen.
    if(time != 0) {
      millis = time * 1000L;
    } else {
      millis = currentTime() * 1000L;
    }

    String jdate = "yyyy-MM-dd HH:mm:ss";
    // The Japanese locale only affects symbols. Times are shown in the JVM default time zone,
    // unlike getTimeSlot, which adds a fixed nine hours.
    SimpleDateFormat sdf = new SimpleDateFormat(jdate, Locale.JAPAN);
    Date date = new Date(millis);
    return sdf.format(date);
  }

  protected static String substringFrom(String str, int start) {
    String output = "";
    // A start at or past the end yields an empty string instead of an exception.
    if(start < str.length()) output = str.substring(start);
    return output;
  }

  protected static String substringRange(String str, int start, int length) {
    String   output = "";
    // The start is clamped to zero and the length is cut to what remains. For example,
    // substringRange("abc",1,5) gives "bc" and substringRange("RR04",2,2) gives "04". A start at
    // or past the end yields "".
    if(str.length() > start) {
      if(start  <  0) start  = 0;
      if(length <  0) length = 0;
      if(start + length > str.length()) length = (str.length() - start);
      output = str.substring(start,start+length);
    }
    return output;
  }

  /**
   * JsonObjectの結合
   */
  protected static String joinValues(String join, JsonObject obj) {
    String output = "";

    // Keys come in sorted TreeMap order, so values are joined alphabetically by key. Nested
    // objects and nulls read as empty strings through getString, but still get a separator.
    Iterator<String> it = obj.keySet().iterator();
    while(it.hasNext()) {
      String key = (String)it.next();
      if(output.length() > 0) output += join;
      output += obj.getString(key);
    }

    return output;
  }

  protected static JsonObject parseUrl(String url) {
    JsonObject output = new JsonObject();
    // Relative paths get a fixed scheme and host prefix. After splitting on slashes, index 2 is
    // then the host and indexes 3 and 4 are the path segments.
    if(url.indexOf("://") == -1) url = "http://example.com" + url;
    String[] pieces = url.split("\\?");
    String[] paths  = pieces[0].split("/");
    output.setValue("/domain",paths[2]);

    // For "/albums/costume?girl_id=RR02" this gives controller albums and action costume. A single
    // segment serves as both, and no segment falls back to news/news. The leading slash on these
    // keys keeps them apart from query parameter names.
    if(paths.length > 3) {
      output.setValue("/controller",paths[3]);
      if(paths.length > 4) {
        output.setValue("/action",paths[4]);
      } else {
        output.setValue("/action",paths[3]);
      }
    } else {
      output.setValue("/controller","news");
      output.setValue("/action"    ,"news");
    }

    // The query is read only when there is exactly one '?'. A parameter without a value, or with a
    // second '=', stores an empty string. A repeated name keeps its last value.
    if(pieces.length == 2) {
      String[] params = pieces[1].split("&");
      for(int i = 0; i < params.length; i++) {
        String[] kv = params[i].split("=");
        String val = "";
        if(kv.length == 2) val = kv[1];
        output.setValue(kv[0],val);
      }
    }
    return output;
  }
  /**
   * 区切り文字で分割した文字列をJsonObjectに配列化
   * @param split   区切り文字
   * @param str     変換する文字列
   */
  protected static JsonObject splitToJson(String split, String str) {
    // String.split takes a regex, so a bare dot is escaped to split on literal dots. Empty input
    // gives an empty object, split drops trailing empty pieces, and the pieces are stored under
    // "0","1",... through append.
    if(split.equals(".")) split = "\\.";
    JsonObject output = new JsonObject();
    if(str.length() > 0) {
      String[] pieces = str.split(split);
      for(int i = 0; i < pieces.length; i++) {
        output.append(pieces[i]);
      }
    }
    return output;
  }

  /**
   * 整数同士の比較
   * @param a
   * @param b
   * @return true or false
   */
  protected static boolean isEqual(int a, int b) {
    return (a == b);
  }

  /**
   * タイムスタンプの取得
   * @return タイムスタンプ(秒単位)
   */
  public static int currentTime() {
    return (int)(System.currentTimeMillis()/1000);
  }

  /**
   * タイムスタンプから曜日を取得
   * @param time タイムスタンプ(省略可)
   * @return 曜日(0:日,1:月,2:火,3:水,4:木,5:金,6:土)
   */
  public static int getWeekday(int time) {
    if(time == 0) time = currentTime();
    // Adding nine hours converts to Japan time, and subtracting six moves the day change to 06:00.
    // Epoch day zero was a Thursday, hence +4. For time 0: (10800/86400 + 4) % 7 = 4, which is
    // Thursday.
    return (((time + 9*3600 - 6*3600) / 86400 + 4) % 7);
  }

  /**
   * min～maxの間でランダムな値を返す
   * @param min　最小値
   * @param max　最大値
   * @return ランダムな自然数
   */
  protected static int randomBetween(int min, int max) {
    // Both ends are inclusive, so randomBetween(0,2) returns 0, 1 or 2. A new Random is made on
    // each call.
    return new Random().nextInt(max - min + 1) + min;
  }

  /**
   * 数値に変換できれば数値を、できなければ0を返す
   * @param str
   * @return 数値(できなければ0)
   */
  protected static int parseIntOrZero(String str) {
    int output = 0;
    try {
      // Any failure, including null or non-numeric text, yields 0. A stored "0" and an invalid
      // value therefore look the same.
      output = Integer.valueOf(str);
    } catch(Exception e) {
      output = 0;
    }
    return output;
  }

  /**
   * ファイルのエントリ生成
   * @param file 画像、音楽などのファイル名(の一部)
   * @param ext  拡張子
   *
   */
  protected static JsonObject buildFileEntry(String file, String ext) {
    JsonObject entry = new JsonObject();
    //指定が無ければ拡張子付け足して返す
    if(file.indexOf(".") == -1) file += ext;
    entry.setValue("file",file);

    // The date field is a fixed constant, not derived from the file.
    entry.setValue("date","2099-01-01 00:00:00");

    return entry;
  }

  /**
   * JsonObjectや文字列が空かどうかの判定
   * @param obj 判定する対象
   * @return Booleanの判定結果
   */
  protected static boolean isBlank(Object obj) {
    if(obj == null) {
      return true;
    } else if(obj instanceof JsonObject) {
      return (((JsonObject)obj).size() == 0);
    } else if(obj instanceof String) {
      String str = (String)obj;
      // Besides "", the strings "0" and "false" also count as blank, so flags stored as text
      // behave like false values. Types other than JsonObject, String and Integer are never blank.
      return (str.length() == 0 || str.equals("0") || str.equals("false"));
    } else if(obj instanceof Integer) {
      Integer i = (Integer)obj;
      return (i.intValue() == 0);
    } else {
      return false;
    }
  }

  /**
   * 時刻から時間帯を表す整数を取得
   * @param time タイムスタンプ(省略可)
   * @return 時間帯(日本時間 1:[6,15),2:[15,21),3:それ以外)
   */
  public static int getTimeSlot(int time) {
    int output = 3;
    // The int is boxed to Integer, so only 0 makes isBlank true and selects the current time.
    if(isBlank(time)) time = currentTime();
    //日本時間にずらす
    time = (time + 9*3600);

    // Example: time 43200 (12:00 UTC) becomes 21:00 Japan time, so the hour is 21 and the slot
    // stays 3. Hours before 6 also stay 3.
    int hour = (time / 3600) % 24; 
    if(hour >= 6) {
      if(hour < 15) {
        output = 1;
      } else if(hour < 21) {
        output = 2;
      }
    }

    return output;
  }

  /**
   * 文字列を時刻データをタイムスタンプとして評価
   * @param date 日時の文字列
   * @return タイムスタンプ
   */
  public static int parseDateTime(String date) {
    int output = 0;
    String jdate = "yyyy-MM-dd' 'HH:mm:ss";
    SimpleDateFormat sdf = new SimpleDateFormat(jdate, Locale.JAPAN);
    if(date.length() != 0) {
      // A date-only string (length 10) gets midnight appended, and a minute-precision string
      // (length 16) gets :00 seconds, so both fit the full pattern.
      if(date.length() == 10) date += " 00:00:00";
      if(date.length() == 16) date += ":00";

      try {
        Date d = sdf.parse(date);
        output = (int)(d.getTime()/1000);
      } catch(ParseException e) {
        // On a parse error the stack trace is printed and 0 is returned, the same value as for an
        // empty string. Parsing uses the JVM default time zone.
        e.printStackTrace();
      }
    }
    return output;
  }

  /**
   * 曜日インデックスから名前の取得
   * @param day
   * @return 日本語名称
   */
  public static String getWeekdayName(int day) {
    String output = "";
    if(day == 0) {
      output = "日";
    } else if(day == 1) {
      output = "月";
    } else if(day == 2) {
      output = "火";
    } else if(day == 3) {
      output = "水";
    } else if(day == 4) {
      output = "木";
    } else if(day == 5) {
      output = "金";
    } else if(day == 6) {
      output = "土";
    }
    return output;
  }

  protected static String quote(String str) {
    // Builds an SQL string literal by doubling embedded single quotes, so it's becomes 'it''s'.
    // String.valueOf turns null into the text null.
    return "'"+String.valueOf(str).replace("'","''")+"'";
  }

  /**
   * 時間帯インデックスから名前の取得
   * @param period
   * @return 日本語名称
   */
  public static String getDayPeriod(int period) {
    String output = "";
    // Any value other than 1 or 2 maps to night, matching slot 3 of getTimeSlot.
    if(period == 1) {
      output = "昼";
    } else if(period == 2) {
      output = "夕";
    } else {
      output = "夜";
    }
    return output;
  }

  /**
   * 女の子IDから名前の取得
   * @param id
   * @return 日本語名称
   */
  public static String getGirlName(String id) {
    String output = "";
    // Only the six fixed ids have names; any other id returns an empty string.
    if(id.equals("RR01")) {
      output = "優奈";
    } else if(id.equals("RR02")) {
      output = "みずほ";
    } else if(id.equals("RR03")) {
      output = "志乃";
    } else if(id.equals("RR04")) {
      output = "みやこ";
    } else if(id.equals("RR05")) {
      output = "むつみ";
    } else if(id.equals("RR06")) {
      output = "葵";
    }
    return output;
  }

  /**
   * 能力インデックスから名前の取得
   * @param stat
   * @return 日本語名称
   */
  public static String getStatName(int stat) {
    String output = "";
    // Any value other than 1 or 2, including 0, maps to the third stat.
    if(stat == 1) {    
      output = "センス";
    } else if(stat == 2) {    
      output = "優しさ";
    } else {
      output = "忍耐力";
    }
    return output;
  }

  /**
   * 現在のコンテキスト上、もしくは新規のテーブルの取得
   * 内部で取得したものは保持
   * @param name 取得するテーブル名
   * @return table 取得するテーブル
   */
  private RecordModel getOrCreateTable(String name) {
    RecordModel table;
    // Each name is created once and then reused, so repeated getter calls share one RecordModel
    // for the life of this controller.
    if(tables.containsKey(name)) {
      table = (RecordModel)tables.get(name);
    } else {
      table = new RecordModel(context,name);
      tables.put(name,table);
    }
    return table;
  }

  /**
   * JSONオブジェクトのキーをランダムで取得
   * @param obj JSONオブジェクト
   */
  protected final String randomKey(JsonObject obj) {
    // An empty object gives len -1. Number is then 0, so randomBetween is never called with an
    // empty range.
    int len    = obj.size() - 1;
    int number = len < 0 ? 0 : randomBetween(0, len);

    String key = "";
    // Keys are walked in sorted order and the number-th one is returned; for example, a size of 3
    // picks index 0, 1 or 2.
    Iterator<String> it = obj.keySet().iterator();
    while(it.hasNext()) {
      key = (String)it.next();
      if(number == 0) {
        return key;
      } else {
        number--;
      }
    }

    // Reached only when the object is empty. The object is logged and an empty key is returned.
    respond(obj);
    key = "";
    return key;
  }

  /**
   * コンテキストへの出力
   * @param o 値
   */
  public final void respond(Object o) {
    // Output goes to the DbHelper context's log.
    context.log(o);
  }

  //data model classes
  public final RecordModel getUserTable()          { return getOrCreateTable("User");       }
  /**
   * Each getter passes a fixed model name that also serves as the cache key in tables.
   */
  public final RecordModel getUserStateTable()     { return getOrCreateTable("UserState");  }
  public final RecordModel getUserAlbumTable()     { return getOrCreateTable("UserAlbum");  }
  public final RecordModel getAlarmTable()         { return getOrCreateTable("Alarm");      }
  public final RecordModel getEventTable()         { return getOrCreateTable("Event");      }
  public final RecordModel getGirlTable()          { return getOrCreateTable("Girl");       }
  public final RecordModel getGirlTapTable()       { return getOrCreateTable("GirlTap");    }
  public final RecordModel getItemTable()          { return getOrCreateTable("Item");       }
  public final RecordModel getRoutineTable()       { return getOrCreateTable("Routin");     }
  public final RecordModel getUserGachaTable()     { return getOrCreateTable("UserGacha");  }
  public final RecordModel getUserGirlTable()      { return getOrCreateTable("UserGirl");   }
  public final RecordModel getUserItemTable()      { return getOrCreateTable("UserItem");   }
  public final RecordModel getUserOptionTable()    { return getOrCreateTable("UserOption"); }
  public final RecordModel getUserScriptTable()    { return getOrCreateTable("UserScript"); }
  public final RecordModel getGirlCostumeTable()      { return getOrCreateTable("GirlCostume");  }
}

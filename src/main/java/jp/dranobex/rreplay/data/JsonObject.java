/*
 * Holds JSON-like data as a sorted map from String keys to values that are strings, nested
 * JsonObjects or null, and parses, prints and reads that data. putParsed turns JSON text into
 * nested objects by splitting at top-level separators with splitTopLevel and recursing. Arrays
 * become objects keyed "0","1",... and carry the isArray flag, which makes toJson print them as
 * [...]. Keys sort as text ("10" before "2"), so toJson and the debug formatter walk numeric keys
 * by counting instead of following map order. put is routed through setValue, so every write is
 * converted and filtered the same way.
 */
package jp.dranobex.rreplay.data;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * JSONデータ、およびフレーム側でのオブジェクト保存クラス
 */
public final class JsonObject extends TreeMap<String, Object> {
  /**
   * Set by markAsArray. It makes toJson emit [...] and read the keys "0" to "n-1" by position.
   */
  private boolean isArray   = false;
  /**
   * Set by append. It makes formatBody print numeric keys in index order after the other keys.
   */
  private boolean isIndexed = false;

  /**
   * Default constructor
   */
  public JsonObject() { super(); };

  /**
   * 初期化時にオブジェクトの値も設定する
   * @param keys   キー一覧(カンマ区切り)
   * @param values 値の一覧(カンマ区切り)
   */
  public JsonObject(String keys, String values) {
    super();

    // Keys and values pair up by position. Empty keys are skipped and missing values become "", so
    // ("a,b","1") gives a="1" and b="".
    String[] aryKey = keys.split(",");
    String[] aryVal = values.split(",");
    String key = "";
    for(int i = 0; i < aryKey.length; i++) {
      key = aryKey[i];
      if(key.length() != 0) {
        String val = "";
        if(i < aryVal.length) val = aryVal[i];
        setValue(key,val);
      }
    }
  };

  /**
   * Debug form of one entry, indented four spaces per depth and marked with ■; a missing key
   * yields "". The String cast relies on setValue storing only strings besides objects and null.
   */
  private String formatEntry(String key, int depth) {
    String output = "";
    if(containsKey(key)) {
      String spaces = "";
      for(int i = 0; i < depth; i++) spaces = spaces + "    ";

      Object val = get(key);
      String valueStr = "";
      if(val == null) {
        valueStr = "\n"+spaces+"■"+key+":,";
      } else if(val instanceof JsonObject) {
        JsonObject obj = ((JsonObject) val);
        valueStr = "\n"+spaces+"■"+key+":"+obj.formatBody(depth+1)+",";
      } else {
        valueStr = "\n"+spaces+"■"+key+":'"+(String)val+"',";
      }
      output = valueStr;
    }
    return output;
  } 
  /**
   * Splits only at separators outside quotes and at brace and bracket depth zero, returning the
   * pieces under "0","1",... With ',', the text "a":1,"b":[1,2] yields "a":1 and "b":[1,2]. A
   * quote ends at the next identical quote character.
   */
  private static JsonObject splitTopLevel(char split, String json) {
    JsonObject output = new JsonObject();
    if(json.length() != 0) {
      char   quote   = 0;
      char   brace_l = 0; // {} 
      char   sq_brac = 0; // [] 
      int    pos     = 0;
      int    end     = json.length();

      for(int i = 0; i < end; i++) {
        char ch = json.charAt(i);
        if(quote > 0) {
          if(json.charAt(i) == quote) quote = 0;
        } else {
          if(ch == '"' || ch == '\'') quote = ch;
          if(ch == '{'              ) brace_l++;
          if(ch == '}'              ) brace_l--;
          if(ch == '['              ) sq_brac++;
          if(ch == ']'              ) sq_brac--;
        }

        if(quote == 0 && ch == split && brace_l == 0 && sq_brac == 0) {
          String child = json.substring(pos,i);
          output.append(child);
          pos = i + 1;
        }
      }
      // The text after the last separator is kept. A trailing separator adds no empty piece, and
      // empty input gives an empty object.
      if(pos < end) output.append(json.substring(pos,end));
    }
    return output;
  }

  /**
   * インデント付き文字列出力
   */
  private String formatBody(int depth) {
    String html = "";

    String spaces = "";
    for(int i = 0; i < depth; i++) spaces = spaces + "    ";

    Iterator it = this.keySet().iterator();
    while(it.hasNext()) {
      String key = (String)it.next();

      if(isIndexed) {
        //数字の場合、後続の処理で追加するので、ここではスキップ
        try {
          // Numeric keys are skipped here, and "0" needs its own test because valueOf("0") > 0 is
          // false. Negative numbers print in this pass; non-numeric keys throw, the exception is
          // caught, and they print normally.
          if(key.equals("0") || Integer.valueOf(key) > 0) continue;
        } catch(Exception e) {
        }
      }

      html += formatEntry(key, depth);
    }

    if(isIndexed) {
      //連番キーをインデックス順に出力
      for(int i = 0; i < this.size(); i++) {
        String key = Integer.toString(i);
        html += formatEntry(key, depth);
      }
    }

    return "{"+html+"}";
  }

  /**
   * JSON配列をJsonObjectでパース
   */
  public static JsonObject parseArray(String json) {
    JsonObject wrapper = new JsonObject();
    // Parsing under a temporary key reuses putParsed. Input that is neither an array nor an object
    // is stored as a string, so getObject returns null and an empty object is returned.
    wrapper.putParsed("array",json);
    JsonObject output = wrapper.getObject("array");
    if(output == null) output = new JsonObject();
    return output;
  }

  private static String unquote(String value) {
    String str = value.trim();
    char   q   = str.charAt(0);
    // Trims the value, then strips the first and last characters when the first one is a quote.
    // The last character is not checked.
    if(q == '"' || q == '\'') str = str.substring(1,(str.length()-1));
    return str;
  }

  private static String unescapeUnicode(String input) {
    if(input.indexOf("\\") == -1) return input;

    String str = input;
    str = str.replace("\\/","/");
    String[] pieces = str.split("\\\\");

    String text = "";
    for(int i = 0; i < pieces.length; i++) {
      String frament = pieces[i];
      // Empty pieces, which come from adjacent backslashes, are dropped together with their
      // backslash.
      if(frament.length() == 0) continue;

      // The text before the first backslash is no escape, and escapes other than \\u keep
      // their backslash.
      if(i > 0 && frament.charAt(0) == 'u') {
        String code = frament.substring(1);
        byte[] bytes = {
          (byte)  Integer.parseInt(code.substring(0,2),16),
          (byte)  Integer.parseInt(code.substring(2,4),16)
        };
        try {
          text += new String(bytes, "UTF-16");
        } catch(Exception e) { 
          e.printStackTrace(); 
        }
        text += code.substring(4);
      } else {
        text += (i > 0 ? "\\" : "") + frament;
      }
    }
    return text;
  }

  /**
   * JSON文字列の値のパースと保存
   * @param key 格納するオブジェクトのキー
   * @param str JSON文字列
   */
  public final void putParsed(String key, String str) {
    // Empty text stores nothing, leaving any earlier value for the key.
    if(str.length() == 0) return;
    char   ch  = str.charAt(0);
    int    end = str.length();

    if(ch == '[') {
      //'['で始まれば配列
      JsonObject array = new JsonObject();
      array.markAsArray();
      // The closing bracket is taken to be the last character. Elements are unquoted before
      // recursing, so [1,"x"] stores "1" and "x" under "0" and "1". Values always stay text,
      // including numbers and booleans.
      JsonObject fragments = splitTopLevel(',',str.substring(1,(end-1)));
      for(int i = 0; i < fragments.size(); i++) {
        String frament = fragments.getStringByIndex(i);
        String value = unquote(frament);
        String k2 = Integer.toString(i);
        array.putParsed(k2,value);
      }
      setValue(key,array);
    } else if(ch == '{') {
      //'{'で始まればオブジェクト
      JsonObject object = new JsonObject();
      JsonObject props = splitTopLevel(',',str.substring(1,(end-1)));
      for(int i = 0; i < props.size(); i++) {
        // Each property splits at its top-level colon, with index 0 as the key and 1 as the value,
        // both unquoted. Colons inside quotes or nested objects do not split.
        JsonObject prop = splitTopLevel(':',props.getStringByIndex(i));
        String k2 = unquote(prop.getStringByIndex(0));
        String v2 = unquote(prop.getStringByIndex(1));
        object.putParsed(k2,v2);
      }
      setValue(key,object);
    } else {
      //それ以外の場合、単なる文字列としてセット
      String output = unescapeUnicode(str);
      setValue(key,output);
    }
  }

  /**
   * ネストを含むオブジェクトの複製
   * @return  クローン
   */
  @Override
  public final Object clone() {
    // Nested JsonObjects are copied recursively, while string values are shared because strings
    // are immutable.
    JsonObject clone = new JsonObject();
    try {
      Iterator<String> it = this.keySet().iterator();
      while(it.hasNext()) {
        String key = (String)it.next();
        Object val = get(key);
        if(val instanceof JsonObject) {
          JsonObject obj = (JsonObject)val;
          JsonObject clo = (JsonObject)obj.clone();
          clone.setValue(key,clo);
        } else {
          clone.setValue(key,val);
        }
      }
    } catch(Exception e) {
      throw new InternalError(e.toString());
    }

    return clone;
  }

  /**
   * オブジェクトとしてセットされているか確認
   * @param key
   * @return  真偽値
   */
  public final boolean isObject(String key) {
    boolean output = false;
    if(containsKey(key) && get(key) != null) output = (get(key) instanceof JsonObject);
    return output;
  }

  /**
   * 値のセット
   *   文字列、JsonObject、整数のみをサポート
   */
  public final Object setValue(String key, Object val) {
    // Integers are stored in their string form. Values of other types are not stored, though the
    // argument is still returned.
    if(val instanceof JsonObject || val == null) {
      super.put(key.toString(),val);
    } else if(val instanceof String) {
      super.put(key.toString(),val);
    } else if(val instanceof Integer) {
      super.put(key.toString(),val.toString());
    }
    return val;
  }

  /**
   * 数字インデックスでの値の取得
   * @param index
   * @return 値
   */
  public final String getStringByIndex(int index) {
    return getString(Integer.toString(index));
  }

  /**
   * 値の取得
   * @param key
   * @return 値
   */ 
  public final String getString(String key) {
    String val = "";
    // A missing key, a null value and a nested object all read as "".
    if(!containsKey(key)) {
      val = "";
    } else {
      Object object = get(key);
      if(object == null) {
        val = "";
      } else if(object instanceof String) {
        val = (String)object;
      } else if(object instanceof Integer) {
        val = ((Integer)object).toString();
      }
    }
    return val;
  }

  /**
   * ネストされた値の取得
   * @param key
   * @return 値
   */
  public final String getNestedString(String key, String subKey) {
    String output = "";
    // Returns "" when the outer key is missing; otherwise the outer value is expected to be a
    // JsonObject.
    if(containsKey(key)) {
      JsonObject obj = getObject(key);
      output = obj.getString(subKey);
    }
    return output;
  }

  /**
   * 配列フラグをセット
   */
  public final void markAsArray() {
    isArray        = true;
  }

  /**
   * 連番での値のセット
   */
  public final void append(Object value) {
    // Starts at the current size and steps past keys already in use. After keys a and 0 the next
    // index is "2", and with only key a the first append uses "1".
    Integer nextIndex = size();
    while(containsKey(nextIndex.toString())) nextIndex++;
    setValue(nextIndex.toString(),value);
    isIndexed = true;
  }

  /**
   * ネストされた値のセット
   * @param key 最上位の値
   * @param subKey ネストされた値のキー
   * @param o 値
   */
  public final void putNested(String key, String subKey, Object o) {
    JsonObject obj = null;
    // The inner object is created and stored when absent, so putNested works on an empty object.
    if(containsKey(key)) {
      obj = getObject(key);
    } else {
      obj = new JsonObject();
      setValue(key,obj);
    }
    obj.setValue(subKey,o);
  }

  /**
   * intへのキャスト
   * @param key
   * @return 値
   */
  public final int getInt(String key) {
    int output = 0;
    if(containsKey(key)) {
      String string = getString(key);
      // A missing, empty or non-numeric value reads as 0.
      if(string.length() != 0) {
        try {
          output = Integer.valueOf(string);
        } catch(Exception e) {
          output = 0;
        }
      }
    }
    return output;
  }

  /**
   * ネストされた値の整数へのキャスト
   * @param key
   * @param subKey
   * @return output
   */
  public final int getNestedInt(String key, String subKey) {
    int output = 0;
    if(containsKey(key)) {
      JsonObject object = getObject(key);
      // A non-object outer value gives 0 instead of throwing.
      if(object != null) output = object.getInt(subKey);
    }
    return output;
  }

  /**
   * JSON形式の文字列のプリント
   * @return JSON文字列
   */
  public final String toJson() {
    String output = "";

    Iterator<String> it = this.keySet().iterator();
    int index = 0;
    while(it.hasNext()) {
      String key = (String)it.next();
      //配列は連番キーをインデックス順に出力
      if(isArray) key = Integer.toString(index++);

      if(output.length() > 0) output += ",";
      Object val = get(key);

      String valueStr = "";
      // Array string elements are printed without the newline replacement that object values get.
      if(isArray) {
        if(val == null) {
          valueStr = "\"\"";
        } else if(val instanceof JsonObject) {
          JsonObject obj = ((JsonObject) val);
          valueStr = obj.toJson();
        } else {
          valueStr = "\""+(String)val+"\"";
        }
      } else {
        if(val == null) {
          valueStr = "\""+key+"\":\"\"";
        } else if(val instanceof JsonObject) {
          JsonObject obj = ((JsonObject) val);
          valueStr = "\""+key+"\":" + obj.toJson();
        } else {
          // Newlines in object string values become <br> tags.
          String adding = ((String)val).replaceAll("\n","<br>");
          valueStr = "\""+key+"\":\"" + adding + "\"";
        }
      }
      output += valueStr;
    }

    if(isArray) {
      output = "[" + output + "]";
    } else {
      output = "{" + output + "}";
    }
    return output;
  }

  /**
   * インデックスでのJsonObjectの取得
   */
  public final JsonObject getObjectAt(int index) {
    // Returns null when the index key is missing or holds a string.
    JsonObject value = null;
    String     key;
    key = Integer.toString(index);
    if(containsKey(key)) {
      Object val = get(key);
      if(val instanceof JsonObject) {
        value = (JsonObject) val;
      }
    }
    return value;
  }

  /**
   * JsonObjectの取得
   * @param key
   * @return JsonObject
   * @see jp.dranobex.rreplay.data.JsonObject#putParsed
   */
  public final JsonObject getObject(String key) {
    JsonObject value = null;
    if(containsKey(key)) {
      Object val = get(key);
      if(val instanceof JsonObject) {
        value = (JsonObject) val;
      }
    }
    return value;
  }

  @Override
  public final Object put(String key, Object value) {
    // Direct put calls get the same conversion and filtering as setValue.
    return setValue(key, value);
  }

  @Override
  public final String toString() {
    // Gives the indented debug form, not JSON; toJson produces the JSON text.
    return formatBody(0);
  }
}

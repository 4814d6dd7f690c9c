/*
 * Static helpers for the wall's network and identity flow. A plain GET reader returns the trimmed
 * body, or "" on any failure, and the id lookup, UUID registration and action calls build their
 * requests on it. Two hash helpers give lowercase hex digests: SHA-512 for the id request key and
 * SHA-1 for callers. A random UUID joined with a separator and a timestamp is encrypted with
 * CryptUtil, then saved in SharedPreferences and at a server. It is read back from either place by
 * decrypting and splitting into a four-slot array of encrypted value, plain text, UUID and
 * timestamp. Most methods catch their own exceptions and report failure as "", false or null.
 */
package jp.co.DalreNo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.impl.cookie.DateUtils;

import jp.co.crypt.CryptUtil;

/**
 * CARM内で様々な箇所で使用される共通処理を集約したクラスです。
 *
 */
public final class CommonUtils {

  /**
   * Webサーバーの時刻を取得します。 UnixTimestampではなく、yyyyMMddHHmmss形式で返します。
   *
   * @param timeout タイムアウト
   * @return 日時。取得できない場合には ""
   */
  public static String getHttpDate2(final int timeout) {
    // Only the Date response header is used; the body is never read. cdate is assigned only after
    // connect, header read, parse and format all succeed, so any failure along that chain returns
    // "".
    Log.d("CARMCommon->", "getHttpDate(" + String.valueOf(timeout) + ")");

    // コネクション
    HttpURLConnection connection = null;
    // 現在のタイムスタンプ
    String cdate = "";

    try {

      // コネクションを取得
      connection = (HttpURLConnection) new URL(
          "http://car.ad-host.example/spg/time_check.html").openConnection();
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      connection.connect();

      // 現在のタイムスタンプを取得
      final String currentDate = connection.getHeaderField("Date");
      Log.d("CARMCommon->", "currentDate:" + currentDate);

      // 現在のタイムスタンプを日本時間に変換
      final String[] strFormat = {"EEE, dd MMM yyyy HH:mm:ss zzz", };
      // The pattern is the RFC 1123 header layout (weekday, day, month name, year, time, zone). A
      // missing or differently shaped header makes parsing fail, and the catch below leaves "".
      final Date date = DateUtils.parseDate(currentDate, strFormat);
      final Calendar calendar = Calendar.getInstance(Locale.JAPAN);
      calendar.setTime(date);
      // Nine hours are added to the instant, and DateUtils.formatDate formats in GMT, so the text
      // is UTC+9 wall time: a header time of 08:12:31 GMT becomes 17:12:31, with the date rolling
      // over past midnight.
      calendar.add(Calendar.HOUR, +9);
      cdate = DateUtils.formatDate(calendar.getTime(), "yyyyMMddHHmmss");

    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      // Runs on success and failure alike, so the connection is released even when the header or
      // parse step threw; errors from disconnecting are ignored.
      try {
        if (connection != null) {
          connection.disconnect();
        }
      } catch (Exception ex) {
      }
    }
    return cdate;
  }

  /**
   * 文字列に対してSHA1変換を行います。
   *
   * @param str
   *            変換する文字列
   * @return SHA1変換後の文字列
   * @throws NoSuchAlgorithmException
   *             初期化に失敗
   */
  public static String sha1Hex(final String str)
          throws NoSuchAlgorithmException {
      // Each digest byte becomes two lowercase hex digits, because %x on a negative byte prints
      // its unsigned value (-1 gives "ff"). The 20-byte SHA-1 digest therefore yields 40
      // characters.
      String sha1Hex = "";
      // インスタンス生成
      final MessageDigest md = java.security.MessageDigest
              .getInstance("SHA1");
      // getBytes() uses the platform default charset, so the digest of non-ASCII text depends on
      // that charset.
      md.update(str.getBytes(), 0, str.getBytes().length);
      // ダイジェスト作成
      final byte[] sha1 = md.digest();

      // ダイジェスト変換
      for (int i = 0; sha1.length > i; i++) {
          // % は余剰ではなくformat
          sha1Hex += String.format("%02x", sha1[i]);
      }
      return sha1Hex;
  }

  /**
   * リクエスト結果を取得します。
   *
   * @param url リクエストURL
   * @param timeout タイムアウト
   * @return リクエスト結果。取得できない場合には ""
   */
  public static String getHttpResult2(final String url,
          final int timeout) {
      // Callers compare the returned text directly, for example getAction2 against "OK", so the
      // body is returned whole and trimmed. Every failure collapses into "", because httpResult is
      // only set after the full body is read.
      Log.d("CARMCommon->", "getHttpResult(" + url + ','
              + String.valueOf(timeout) + ')');

      // コネクション
      HttpURLConnection connection = null;
      // インプットストリーム
      InputStream inputStream = null;
      // result
      String httpResult = "";

      try {
          // Installs a thread policy that permits all operations on the calling thread, so this
          // network call is not rejected by a stricter StrictMode policy; the new policy stays in
          // place for that thread afterwards.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
              final StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder()
                      .permitAll().build();
              StrictMode.setThreadPolicy(tp);
          }
          // コネクションを取得
          connection = (HttpURLConnection) new URL(url)
                  .openConnection();
          connection.setRequestMethod("GET");
          connection.setConnectTimeout(timeout);
          connection.setReadTimeout(timeout);
          connection.connect();

          // レスポンスを取得
          inputStream = connection.getInputStream();
          final ByteArrayOutputStream response = new ByteArrayOutputStream();
          final byte[] buffer = new byte[1024];
          int length;
          // Copies the body in 1024-byte chunks until read returns -1 at end of stream, holding
          // the whole response in memory.
          while ((length = inputStream.read(buffer)) != -1) {
              response.write(buffer, 0, length);
          }
          inputStream.close();
          connection.disconnect();
          // Decoded with the default charset; the trim drops surrounding whitespace such as a
          // trailing newline, so "OK\n" compares equal to "OK".
          httpResult = new String(response.toByteArray());
          // 前後の空白を除去
          httpResult = httpResult.trim();
      } catch (Exception ex) {
          ex.printStackTrace();
      } finally {
          // Releases the connection and stream when an exception skipped the close calls above;
          // errors from closing are ignored.
          try {
              if (connection != null) {
                  connection.disconnect();
              }
              if (inputStream != null) {
                  inputStream.close();
              }
          } catch (Exception ex) {
          }
      }
      return httpResult;
  }

  /**
   * 広告idを取得します。
   *
   * @param apiKey apiキー
   * @param userId ユーザーID
   * @param mediaId メディアID
   * @param cid コンテンツID
   * @param timeout タイムアウト
   * @return 広告id。取得できない場合には ""
   */
  public static String getAfid2(final String apiKey,
          final String userId,
          final String mediaId, final String cid,
          final int timeout) {
      // The API key is masked in the log; the other arguments are logged as given.
      Log.d("CARMCommon->", "getAfid(***," + userId + ','
              + mediaId + ',' + cid + ',' + String.valueOf(timeout)
              + ')');

      String afid = "";
      // The API key is never sent itself; the request carries a SHA-512 hex of the four values
      // joined by colons. For example, apiKey "k", userId "u", mediaId "m" and cid "c" hash the
      // text "k:u:m:c".
      final String key = sha512Hex(apiKey + ":" + userId + ":"
              + mediaId + ":" + cid);
      // 広告idを取得するAPIのURL
      final String url = String.format(
              "https://api.wall-service.example/reward/newapi/api6/ApiGetId2.php?user_id=%s&m_id=%s&c_id=%s&key=%s",
              userId,
              mediaId,
              cid,
              key);
      // A failed request yields "", which takes the empty branch below and returns "".
      final String httpResult = getHttpResult2(url, timeout);
      try {
          // Removing quotes, parentheses and braces flattens a body like {'id':'123'} into id:123,
          // which the split on ":" turns into ["id", "123"].
          final String replacedResult = httpResult.replace("'", "")
                  .replace("(", "").replace(")", "").replace("{", "")
                  .replace("}", "");
          if (replacedResult.length() <= 0) {
              afid = "";
          } else {
              final String[] httpResultArray = replacedResult
                      .split(":");
              if (httpResultArray != null
                      || httpResultArray.length > 0) {
                  // Exactly two parts are required, so a value that itself contains a colon gives
                  // three parts and the result "". A first part other than "id" also leaves "".
                  if (httpResultArray.length == 2) {
                      if (httpResultArray[0].trim().equals("id")) {
                          afid = httpResultArray[1].trim();
                      }
                  } else {
                      afid = "";
                  }
              }
          }
      } catch (Exception e) {

      }
      return afid;
  }

  /**
   * SharedPreferencesにuuidを保存します。
   *
   * @param context Context
   * @param uuid 対象ユーザID
   */
  public static void setUuidSpf2(final Context context,
          final String uuid) {
      // Uses the same preferences file and key that getUuidSpf2 reads. The value saved is the
      // encrypted UUID (slot 0 of the arrays), not the raw UUID.
      Log.d("CARMCommon->", "setUuidSpf(context, " + uuid + ')');
      try {
          final SharedPreferences.Editor editor = context
                  .getSharedPreferences("DalreNo", Context.MODE_PRIVATE).edit();
          editor.putString("CARMUid", uuid);
          // commit writes synchronously; its success flag is ignored.
          editor.commit();
      } catch (Exception e) {
          e.printStackTrace();
      }
  }

  /**
   * HTTPリクエストを発行してuuidを登録します。
   *
   * @param mediaOwnerId メディアーオーナーID
   * @param userId ユーザーID
   * @param platformId プラットフォームID
   * @param uuid uuid
   * @param date 日時
   * @param timeout タイムアウト
   */
  public static void setUuidHttp2(final String mediaOwnerId,
          final String userId,
          final String platformId, final String uuid,
          final String date, final int timeout) {
      // Only the uuid argument is URL-encoded, since it is the encrypted value; the other values
      // go into the query as given.
      Log.d("CARMCommon->", "setUuidHttp(" + mediaOwnerId + ','
              + userId + ',' + platformId + ',' + uuid + ',' + date
              + ',' + String.valueOf(timeout) + ')');

      String url = null;
      try {
          url = String.format(
                  "https://api.wall-service.example/reward/newapi/api_uid/ApiUidPut.php?platform_id=%s&m_owner_id=%s&m_user_id=%s&os=%s&uuid=%s&date=%s",
                  platformId,
                  mediaOwnerId,
                  userId,
                  "a",
                  java.net.URLEncoder.encode(uuid, "UTF-8"),
                  date);
      } catch (Exception e) {
          e.printStackTrace();
      }
      // The server's reply is discarded. If building the URL failed, url is still null,
      // getHttpResult2 fails inside its own catch, and no request is sent.
      getHttpResult2(url, timeout);
  }

  /**
   * アクションリクエストを発行します。
   *
   * @param cid コンテンツID
   * @param afid 広告ID
   * @param uuid uuid
   * @param timeout タイムアウト
   * @return true=アクション完了、false=アクション未完了
   */
  public static boolean getAction2(final String cid,
          final String afid, final String uuid,
          final int timeout) {
      Log.d("CARMCommon->", "getAction(" + cid + ',' + afid + ','
              + uuid + ',' + String.valueOf(timeout) + ')');

      // The length checks sit outside the try, so callers must pass non-null values; an empty cid,
      // afid or uuid returns false without any request.
      boolean completed = false;
      // 何かの基礎情報が抜け落ちていたら即座にエラーを返す
      if (cid.length() <= 0 || afid.length() <= 0
              || uuid.length() <= 0) {
          return false;
      }
      try {
          // アクションAPIを呼び出します。
          final String url = String
                  .format("https://ad-host.example/ac/action.php?cid=%s&af=%s&uid=%s&pid=1&v=600&nosdk",
                          cid,
                          afid,
                          java.net.URLEncoder.encode(uuid, "UTF-8"));
          final String http_result = getHttpResult2(url, timeout);
          // ActionAPIの結果が"OK"なら完了、"ERROR: action is registered"の場合はすでに完了。
          // それ以外はなんらかのエラー。
          Log.d("CARMCommon->", "getAction:http_result["
                  + http_result + ']');
          // Both "OK" and the already-registered message count as completed, so repeating an
          // action reports success. Any other body, including "" from a failed request, gives
          // false.
          if (http_result.equals("OK")
                  || http_result
                  .equals("ERROR: action is registered")) {
              completed = true;
          } else {
              completed = false;
          }
      } catch (Exception e) {
          e.printStackTrace();
      }

      return completed;
  }

  /**
   * 文字列に対してSHA-512変換を行います。
   *
   * @param str 変換する文字列
   * @return SHA-512変換後の文字列。失敗した場合には ""
   */
  private static String sha512Hex(final String str) {
      // Returned only when the digest cannot be computed; the success path returns from inside the
      // try.
      String digestHex = "";

      try {
          final byte[] bytes = str.getBytes();
          final byte[] digest = MessageDigest.getInstance("sha512").digest(bytes);
          final StringBuilder sb = new StringBuilder();
          for (final byte b : digest) {
              // toHexString drops leading zeros, so a byte of 0 to 15 gets a "0" prefix (0x0a
              // gives "0a"). Negative bytes are masked with 0xff to 128 to 255, which always print
              // as two digits (-1 gives "ff"), so the 64-byte digest yields 128 characters.
              sb.append(b >= 0 && b < 16 ? "0" : "");
              sb.append(Integer.toHexString(b & 0xff));
          }
          return sb.toString();
      } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
      } catch (Exception e) {
          e.printStackTrace();
      }
      return digestHex;
  }

  /**
   * SharedPreferencesよりUUIDを取得します。
   *
   * @param context context
   * @param secretKey 暗号化キー
   * @return uuid。取得できない場合はnull
   */
  public static String[] getUuidSpf2(final Context context,
          final String secretKey) {
      Log.d("CARMCommon->", "getUuidSpf(context, ***)");

      // Slots are [0] the stored encrypted text, [1] its decryption, [2] the part before the
      // separator and [3] the part after. Any missing step returns null rather than a partly
      // filled array.
      final String[] uuid = new String[4];

      try {
          final SharedPreferences pref = context
                  .getSharedPreferences("DalreNo", Context.MODE_PRIVATE);
          uuid[0] = pref.getString("CARMUid", "");
          if (uuid[0] == null || uuid[0].length() <= 0) {
              return null;
          }

          final CryptUtil cryptUtil = new CryptUtil();
          // The stored text is URL-encoded before decryption, reversing getUuid2, which
          // URL-decodes CryptUtil.encrypt's output before it is stored.
          final String cryptUtilResult = cryptUtil.decrypt(java.net.URLEncoder.encode(uuid[0], "UTF-8"));
          if (cryptUtilResult == null || cryptUtilResult.length() <= 0) {
              return null;
          }
          uuid[1] = cryptUtilResult;

          // split treats secretKey as a regular expression; a separator with regex metacharacters
          // matches differently than its literal text. For separator "#", the text "u1#t1" splits
          // into ["u1", "t1"].
          final String[] uuidAndDate = cryptUtilResult.split(secretKey);
          if (uuidAndDate == null || uuidAndDate.length <= 0) {
              return null;
          } else {
              uuid[2] = uuidAndDate[0];
          }

          // If the separator does not occur, split returns the whole text as one part and the
          // method returns null.
          if (uuidAndDate.length <= 1) {
              return null;
          } else {
              uuid[3] = uuidAndDate[1];
          }
      } catch (Exception e) {
          return null;
      }
      return uuid;
  }

  /**
   * uuidを作成します。
   *
   * @param secretKey 暗号化キー
   * @param timeout タイムアウト
   * @return 暗号化したuuid、暗号化前の文字列、uuid、日時
   */
  public static String[] getUuid2(final String secretKey,
          final int timeout) {
      Log.d("CARMCommon->", "getUuid(***,"
              + String.valueOf(timeout) + ')');

      // Has the same four-slot layout that getUuidSpf2 and getUuidHttp2 return, so
      // WallWebViewClient can treat all three results alike.
      String[] stringArray = new String[4];

      String date = getHttpDate2(timeout);
      // When the server time is unavailable, the device clock plus nine hours, formatted in GMT,
      // gives the same yyyyMMddHHmmss UTC+9 form.
      if (date.length() <= 0) {
          // サーバーの時刻を取得できない場合は端末の時刻(日本時間)
          date = DateUtils.formatDate(new Date(System.currentTimeMillis() + 9 * 60 * 60 * 1000L), "yyyyMMddHHmmss");
      }

      try {
          final String uuid = UUID.randomUUID().toString();
          // The layout is uuid + separator + date, which the readers split back into slots 2 and
          // 3. The random UUID contains only hex digits and hyphens, so it cannot hold a typical
          // separator.
          final String plainText = uuid + secretKey + date;

          final String cryptUtilResult = CryptUtil
                  .encrypt(plainText);

          // The decoded form is what gets stored and registered; the readers URL-encode it again
          // before decrypting.
          stringArray[0] = java.net.URLDecoder.decode(cryptUtilResult,
                  "UTF-8");
          stringArray[1] = plainText;
          stringArray[2] = uuid;
          stringArray[3] = date;
      } catch (Exception e) {
          // Any encryption or decoding failure returns null instead of a partial array.
          stringArray = null;
      }

      return stringArray;
  }

  /**
   * uuidをAPIから取得して復号します。
   *
   * @param mediaOwnerId メディアーオーナーID
   * @param userId ユーザーID
   * @param platformId プラットフォームID
   * @param secretKey 暗号化キー
   * @param timeout タイムアウト
   * @return 暗号化されたuuid、復号結果、uuid、日時。取得できない場合はnull
   */
  public static String[] getUuidHttp2(final String mediaOwnerId,
          final String userId,
          final String platformId, final String secretKey,
          final int timeout) {
      Log.d("CARMCommon->", "getUuidHttp(" + mediaOwnerId + ','
              + userId + ',' + platformId + ",***,"
              + String.valueOf(timeout) + ')');

      final String[] uuid = new String[4];
      final String url = String
              .format("https://api.wall-service.example/reward/newapi/api_uid/ApiUidGet.php?platform_id=%s&m_owner_id=%s&m_user_id=%s&os=%s",
                      platformId,
                      mediaOwnerId,
                      userId,
                      "a");

      // The body is expected as comma-separated fields, and only the first field is used as the
      // encrypted UUID. A body with no comma is used whole.
      final String httpResult = getHttpResult2(url, timeout);
      if (httpResult.length() > 0) {
          try {
              final String[] httpResultSplit = httpResult.split(",");
              if (httpResultSplit != null && httpResultSplit.length > 0) {
                  uuid[0] = httpResultSplit[0];
              }
              if (uuid[0] == null || uuid[0].length() <= 0) {
                  return null;
              }
              final CryptUtil cryptUtil = new CryptUtil();
              // Applies the same encode, decrypt and split-on-separator steps as getUuidSpf2, so
              // both sources produce comparable arrays.
              final String cryptUtilResult = cryptUtil.decrypt(java.net.URLEncoder.encode(uuid[0], "UTF-8"));
              if (cryptUtilResult != null && cryptUtilResult.length() > 0) {
                  uuid[1] = cryptUtilResult;
                  final String[] uuidAndDate = cryptUtilResult
                          .split(secretKey);
                  if (uuidAndDate == null || uuidAndDate.length <= 0) {
                      return null;
                  } else {
                      uuid[2] = uuidAndDate[0];
                  }

                  if (uuidAndDate == null || uuidAndDate.length <= 1) {
                      return null;
                  } else {
                      uuid[3] = uuidAndDate[1];
                  }
                  return uuid;
              }
          } catch (Exception ex) {

          }
      }
      // Reached when the body is empty, the decryption is empty or anything throws.
      return null;
  }
}

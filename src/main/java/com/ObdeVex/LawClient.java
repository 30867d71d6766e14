/*
 * Sends form-encoded POST requests to a law server and turns its line-based text replies into
 * result objects. Each query method first checks the cached token with isTokenExpired and, if it
 * has lapsed, calls login again with the stored username and password. It then builds a URL from
 * baseUrl plus a cmd and token query, sends it through post, and reads the first CRLF-terminated
 * line as an ampersand query of status fields. Any later lines hold '#'-separated rows or body
 * text. The HTTP client, context, last request and last response are shared fields that are reused
 * across calls until logout releases them; getSession and setSession copy the login state out and
 * back in, and the static download uses none of that state.
 */
package com.ObdeVex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public final class LawClient {
  /**
   * Used when the server's token_life is missing or not positive, and as the reset value in
   * setSession(null); 120 minutes gives 7,200,000 ms of validity.
   */
  private static final int    TOKEN_DEF_LIFE   = 120;  // 默认登录有效期 120 分钟
  //
  private DefaultHttpClient   httpClient       = null;
  private HttpContext         httpContext      = null;
  /**
   * Kept as fields so that logout can abort a request that is still in progress and drop the last
   * response.
   */
  private HttpResponse        response         = null;
  private HttpPost            request          = null;
  private ObdeVexManager       appInfo          = null;
  //
  private String              username         = "";
  private String              password         = "";
  private String              token            = "";
  /**
   * Compared against System.currentTimeMillis in isTokenExpired; a value of 0 makes any non-empty
   * token count as expired.
   */
  private long                tokenExpireTime  = 0; // token 实际过期系统时间
  private int                 tokenLifeMinutes = TOKEN_DEF_LIFE;
  //

  /**
   * 构造函数
   * @param hAppInfo ObdeVexManager
   */
  public LawClient(ObdeVexManager hAppInfo) {
    super();
    appInfo = hAppInfo;
  }

  /* 发送并接收数据 */
  private StatusResult post(String sUrl, String sPostData) {
    // Stays 0 if execute throws before a status arrives, so callers' code == 200 checks fail and
    // they report a network error.
    int nCode = 0;
    String sReply;
    StringEntity strEntity;
    StatusResult result = null;
    //--
    if (httpClient == null)
      httpClient = new DefaultHttpClient();
    if (httpContext == null)
      httpContext = new BasicHttpContext();
    httpClient.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.RFC_2109);
    request = new HttpPost(sUrl);
    response = null;
    request.setHeader("User-Agent", "AndroidClient" + "(" + appInfo.buildQueryParams() + ")");
    request.setHeader("Content-Type", "application/x-www-form-urlencoded");
    // An encoding failure returns null, which every caller treats the same as a failed request.
    try {
      strEntity = new StringEntity(sPostData, "UTF-8");
    } catch (Exception ew) {
      AppUtils.logException(ew, true);
      return null;
    }
    request.setEntity(strEntity);
    //--
    try {
      response = httpClient.execute(request, httpContext);
      //-- 返回是否出错信息
      nCode = response.getStatusLine().getStatusCode();
      sReply = EntityUtils.toString(response.getEntity(),"UTF-8");
    } catch (Exception ew) {
      AppUtils.logException(ew, true);
      sReply = "";
    }
    //--
    if (nCode == HttpStatus.SC_MOVED_TEMPORARILY) { // 处理重定向
      try {
        Header urlHead = response.getFirstHeader("LOCATION");
        if (urlHead != null) {
          String sJumpUrl = urlHead.getValue();
          if ((sJumpUrl != null) && (sJumpUrl.length() > 0) && (!sJumpUrl.equals(sUrl))) {
            return post(sJumpUrl,sPostData);
          }
        }
      } catch (Exception ew) {}
    }
    //--
    result = new StatusResult();
    result.code = nCode;
    result.message = sReply;
    return result;
  }

  /**
   * 强制下载指定 URL 页面到指定文件名, 如果已经存在此文件，则覆盖
   * @param sSrcURL String
   * @param sDesFile String
   * @param listener CancelableProgressListener 取消回掉对象
   * @return boolean 是否下载成功
   */
  @SuppressWarnings("resource")
  public static boolean download(String sSrcURL, String sDesFile, CancelableProgressListener listener) {
    // i is the byte count of one read, j the running total, nLength the advertised length (-1 when
    // unknown), and nCode ends as 0 only on a full successful read.
    int i, j, nLength, nCode;
    DataOutputStream dos = null;
    DataInputStream dis = null;
    HttpURLConnection con;
    //
    if ((listener != null) && (!listener.canContinue()))
      return false;
    try {
      con = (HttpURLConnection)(new URL(sSrcURL)).openConnection();
      nLength = con.getContentLength();
      nCode = con.getResponseCode();
      // A negative code (-1 when no HTTP status can be read) still goes to the read branch. Any
      // other non-200 code skips reading with both streams null, so no file is created and false
      // is returned because nCode is not 0.
      if ((nCode >= 0) && (nCode != 200)) {
        dis = null;
        dos = null;
      } else {
        // The listener first sees (total, 0); returning false stops the download before the
        // destination file is opened.
        if ((listener != null) && (!listener.onProgress(nLength, 0))) {
          con.disconnect();
          return false;
        }
        //
        j = 0;
        dis = new DataInputStream(con.getInputStream());
        // FileOutputStream truncates an existing file, which gives the overwrite behaviour.
        dos = new DataOutputStream(new FileOutputStream(sDesFile));
        byte[] buffer = new byte[4096];
        for (;;) {
          i = dis.read(buffer);
          // A read returns -1 at end of stream, which is the only path that marks success.
          if (i <= 0) {
            nCode = 0; // 读取完毕，标记为成功
            break;
          }
          //
          j += i;
          // Progress is reported before each chunk is written. For a 10000-byte file the calls are
          // (10000,0), (10000,4096), (10000,8192) and (10000,10000); a false return discards the
          // chunk just read.
          if ((listener != null) && (!listener.onProgress(nLength, j))) {
            nCode = -1; // 已取消，关闭后删除未完成的文件
            break;
          }
          //
          dos.write(buffer, 0, i);
        }
      }
    } catch (Exception e1) {
      // Any exception marks failure so that a partly written file is removed below.
      e1.printStackTrace();
      nCode = -1;
    }
    //--
    if (dis != null) {
      try {
        dis.close();
      }
      catch (Exception e2) {}
    }
    if (dos != null) {
      try {
        dos.close();
      }
      catch (Exception e3) {}
      // The delete happens only when dos was opened, so a file is deleted only if this call
      // created or truncated it.
      if (nCode != 0)
        new File(sDesFile).delete();
    }
    return (nCode == 0);
  }

  //获取基础的HTTP访问地址
  private String baseUrl() {
    // The host is read from dbHelper on every call, so a changed server setting takes effect on
    // the next request.
    return ("http://<SERVER>/mobile/").replace("<SERVER>",appInfo.dbHelper.getServerHost());
  }

  //判断 token 是否过期或者没有
  private boolean isTokenExpired() {
    // A null or empty token is expired no matter what tokenExpireTime holds.
    if ((token == null) || (token.equals("")))
      return true;
    else
      return (System.currentTimeMillis() >= tokenExpireTime);
  }

  /**
   * 读取指定 id 的法规内容
   * @param nWebBaseId int
   * @param nOption int
   * @return LawResult
   */
  public final LawResult getLaw(int nWebBaseId, int nOption) {
    int i;
    String s;
    HashMap<String,String> map;
    LawResult result = new LawResult();
    //--
    // 必须先判断是否过期
    if (isTokenExpired()) { // 需要重新登录
      // Logs in again with the stored credentials and empty userdata; if no login has happened,
      // empty strings are sent and the failure message is returned.
      LawSettings resultLogin = login(username, password, "");
      if (!resultLogin.enabled) { // 处理登录失败的错误
        result.success = false;
        result.message = resultLogin.message;
        return result;
      }
    }
    //--
    s = baseUrl();
    // The token is read only after the possible re-login, so the new token is sent.
    StatusResult statusResult = post(
      s + "?cmd=getlaw"+
          "&token=" + URLEncoder.encode(token),
      "id=" + nWebBaseId +
      "&option=" + nOption
    );
    if ((statusResult != null) && (statusResult.code == 200)) {
      result.success = true;
      //--
      i = statusResult.message.indexOf("\r\n");
      // A missing CRLF, or a CRLF at index 0 (empty status line), is rejected.
      if (i <= 0) {
        result.success = false;
        result.message = "服务器返回无效数据!";
      } else {
        //--
        map = AppUtils.parseQuery(statusResult.message.substring(0,i));
        result.message = AppUtils.nullToEmpty(map.get("msg"));
        // A result value that parses to 0 marks failure while keeping the server's msg.
        if (AppUtils.parseDecimal(map.get("result")) == 0)
          result.success = false;
        else {
          result.law = new LawRecord();
          result.law.recordId = AppUtils.parseDecimal(map.get("id"));
          result.law.actTime = AppUtils.normalizeSpaces(map.get("acttime"));
          result.law.author = AppUtils.normalizeSpaces(map.get("author"));
          result.law.endTime = AppUtils.normalizeSpaces(map.get("endtime"));
          result.law.pubTime = AppUtils.normalizeSpaces(map.get("pubtime"));
          result.law.title = AppUtils.normalizeSpaces(map.get("title"));
          result.law.xtype = AppUtils.normalizeSpaces(map.get("xtype"));
          try {
            // The content is everything after the first CRLF; for example, with
            // "result=1&id=5\r\nText" i is 13, so the content starts at index 15 and is "Text".
            result.law.content = AppUtils.normalizeSpaces(statusResult.message.substring(i+2));
          } catch (Exception e) {
            result.law.content = "";
          }
        }
      }
    } else {
      result.success = false;
      result.message = "访问服务器出错，请检查您是否已连接网络!";
    }
    return result;
  }

  /**
   * 读取某个分类中最新的法规
   * @param bUseLogin boolean
   * @param sCurList String
   * @return DownloadItem
   */
  public final DownloadItem checkNewLaw(boolean bUseLogin, String sCurList) {
    int i,j,n;
    ArrayList<String> fields;
    String s;
    HashMap<String,String> map;
    DownloadItem result = new DownloadItem();
    //--
    // 必须先判断是否过期
    if (bUseLogin) {
      if (isTokenExpired()) { // 需要重新登录
        LawSettings resultLogin = login(username, password, "");
        if (!resultLogin.enabled) { // 处理登录失败的错误
          result.success = false;
          result.message = resultLogin.message;
          return result;
        }
      }
    }
    //--
    s = baseUrl();
    StatusResult statusResult = post(
      ((bUseLogin) ? (s + "?cmd=checknewlaw" + "&token=" + URLEncoder.encode(token)) : (s + "?cmd=checknewlaw")),
      "DID=" + appInfo.deviceId +
      "&curlist=" + URLEncoder.encode(sCurList) +
      "&" + appInfo.buildQueryParams()
    );
    //-- 返回参数检查
    if ((statusResult != null) && (statusResult.code == 200)) {
      result.success = true;
      //--
      i = statusResult.message.indexOf("\r\n");
      // The status line is parsed even when there is no CRLF, so a server error msg can still be
      // shown; success still needs at least one CRLF.
      if (i <= 0)
        s = statusResult.message;
      else
        s = statusResult.message.substring(0,i);
      //--
      map = AppUtils.parseQuery(s);
      result.message = AppUtils.nullToEmpty(map.get("msg"));
      if (AppUtils.parseDecimal(map.get("result")) == 0) {
        result.success = false;
        // An empty server message on failure is replaced so the caller always has text to display.
        if ((result.message == null) || (result.message.equals("")))
          result.message = "返回数据无效!";
      } else if (i <= 0 ) {
        result.success = false;
        result.message = "服务器返回无效数据!";
      } else {
        //--
        result.baseUrl = AppUtils.nullToEmpty(map.get("baseurl"));
        result.appUrl = AppUtils.nullToEmpty(map.get("appurl"));
        result.appInfo = AppUtils.nullToEmpty(map.get("appinfo"));
        // count decides how many lines after the status line are read; any extra lines are
        // ignored.
        result.count = AppUtils.parseDecimal(map.get("count"));
        //--
        result.entries = null;
        // Each pass takes the text from j up to the next CRLF, or the rest of the reply when none
        // is left, and then moves j past that CRLF.
        j = i + 2; // 从第二行开始
        for (int nIndex=0;nIndex<result.count;nIndex++) {
          n = statusResult.message.indexOf("\r\n",j);
          if (n < 0)
            s = statusResult.message.substring(j);
          else
            s = statusResult.message.substring(j,n);
          j = n + 2;
          //--
          fields = AppUtils.split(s, "#");
          // Rows with fewer than 6 fields are skipped, and entries stays null if none are valid.
          // For example, "1#0#t#T#i#u" gives finished true, zipped false, tableName "t", title
          // "T", info "i" and url "u".
          if ((fields != null) && (fields.size() >= 6)) {
            if (result.entries == null)
              result.entries = new ArrayList<StatusFlags>();
            //--
            StatusFlags flags = new StatusFlags();
            flags.finished = (AppUtils.parseDecimal(fields.get(0)) != 0);
            flags.zipped   = (AppUtils.parseDecimal(fields.get(1)) != 0);
            flags.tableName = fields.get(2);
            flags.title    = fields.get(3);
            flags.info     = fields.get(4);
            flags.url      = fields.get(5);
            //--
            result.entries.add(flags);
          }
        }
      }
    } else {
      result.success = false;
      result.message = "访问服务器出错，请检查您是否已连接网络!";
    }
    return result;
  }

  /**
   * 快速搜索
   * @param sKey String
   * @param nType int
   * @param nOption int
   * @return LawListResult
   */
  public final LawListResult search(String sKey, int nType, int nOption) {
    int i,n,m;
    ArrayList<String> a1;
    ArrayList<String> a2;
    String s, sTableList;
    HashMap<String,String> map;
    LawListResult result = new LawListResult();
    //--
    // 必须先判断是否过期
    if (isTokenExpired()) { // 需要重新登录
      LawSettings resultLogin = login(username, password, "");
      if (!resultLogin.enabled) { // 处理登录失败的错误
        result.success = false;
        result.message = resultLogin.message;
        return result;
      }
    }
    //--
    sTableList = this.appInfo.dbHelper.joinDbNames();
    // n counts the non-blank lines seen so far, so the first non-blank line is read as the status
    // line and all later ones as rows.
    n = 0;
    s = baseUrl();
    StatusResult statusResult = post(
      s + "?cmd=search" +
          "&token=" + URLEncoder.encode(token),
      "key=" + URLEncoder.encode(sKey) +
      "&type=" + nType +
      "&option=" + nOption +
      "&tablelist=" + URLEncoder.encode(sTableList) +
      "&pagesize=50"
    );
    //-- 返回参数检查
    if ((statusResult != null) && (statusResult.code == 200)) {
      result.success = true;
      //--
      a1 = AppUtils.split(statusResult.message, "\r\n");
      m = a1.size();
      if (m <= 0) {
        result.success = false;
        result.message = "服务器返回无效数据!";
      } else {
        for (i=0;i<m;i++) {
          s = a1.get(i).trim();
          if (s.equals(""))
            continue;
          else if (n == 0) {
            map = AppUtils.parseQuery(s);
            // A failed status returns at once, with msg filled in and items left null.
            if (AppUtils.parseDecimal(map.get("result")) == 0)
              result.success = false;
            result.option = AppUtils.parseDecimal(map.get("option"));
            result.count = AppUtils.parseDecimal(map.get("count"));
            result.message = map.get("msg");
            if (result.message == null)
              result.message = "";
            //--
            if (!result.success)
              return result;
          } else {
            a2 = AppUtils.split(s, "#");
            // Rows need at least 5 '#' fields: the numeric id, then title, author, publish time
            // and xtype, each passed through decodeEscapes.
            if (a2.size() < 5)
              continue;
            else if (result.items == null)
              result.items = new ArrayList<LawRecord>();
            //--
            LawRecord item = new LawRecord();
            item.recordId = AppUtils.parseDecimal(a2.get(0));
            item.title = AppUtils.decodeEscapes(a2.get(1));
            item.author = AppUtils.decodeEscapes(a2.get(2));
            item.pubTime = AppUtils.decodeEscapes(a2.get(3));
            item.xtype = AppUtils.decodeEscapes(a2.get(4));
            //--
            result.items.add(item);
          }
          // n also counts skipped rows; it only needs to be non-zero after the status line.
          n++;
        }
      }
    } else {
      result.success = false;
      result.message = "访问服务器出错，请检查您是否已连接网络!";
    }
    return result;
  }

  /**
   * 分页读取指定长度的记录
   * @param sKey String
   * @param nType int
   * @param nOption int
   * @param nStart int
   * @param nMaxCount int
   * @return CursorListResult
   */
  public final CursorListResult getPage(String sKey, int nType, int nOption, int nStart, int nMaxCount) {
    // Parses the reply the same way as search, but the start index and page size come from the
    // caller and the status line also returns startindex.
    int i,n,m;
    ArrayList<String> a1;
    ArrayList<String> a2;
    String s, sTableList;
    HashMap<String,String> map;
    CursorListResult result = new CursorListResult();
    //--
    // 必须先判断是否过期
    if (isTokenExpired()) { // 需要重新登录
      LawSettings resultLogin = login(username, password, "");
      if (!resultLogin.enabled) { // 处理登录失败的错误
        result.success = false;
        result.message = resultLogin.message;
        return result;
      }
    }
    //--
    n = 0;
    s = baseUrl();
    sTableList = this.appInfo.dbHelper.joinDbNames();
    StatusResult statusResult = post(
      s + "?cmd=getpage" +
          "&token=" + URLEncoder.encode(token),
      "key=" + URLEncoder.encode(sKey) +
      "&type=" + nType +
      "&option=" + nOption +
      "&startindex=" + nStart +
      "&pagesize=" + nMaxCount +
      "&tablelist=" + URLEncoder.encode(sTableList)
    );
    //-- 返回参数检查
    if ((statusResult != null) && (statusResult.code == 200)) {
      result.success = true;
      //--
      a1 = AppUtils.split(statusResult.message, "\r\n");
      m = a1.size();
      if (m <= 0) {
        result.success = false;
        result.message = "服务器返回无效数据!";
      } else {
        for (i=0;i<m;i++) {
          s = a1.get(i).trim();
          if (s.equals(""))
            continue;
          else if (n == 0) {
            map = AppUtils.parseQuery(s);
            if (AppUtils.parseDecimal(map.get("result")) == 0)
              result.success = false;
            result.count = AppUtils.parseDecimal(map.get("count"));
            result.startIndex = AppUtils.parseDecimal(map.get("startindex"));
            result.message = map.get("msg");
            if (result.message == null)
              result.message = "";
            //--
            if (!result.success)
              return result;
          } else {
            a2 = AppUtils.split(s, "#");
            if (a2.size() < 5)
              continue;
            else if (result.items == null)
              result.items = new ArrayList<LawRecord>();
            //--
            LawRecord item = new LawRecord();
            item.recordId = AppUtils.parseDecimal(a2.get(0));
            item.title = AppUtils.decodeEscapes(a2.get(1));
            item.author = AppUtils.decodeEscapes(a2.get(2));
            item.pubTime = AppUtils.decodeEscapes(a2.get(3));
            item.xtype = AppUtils.decodeEscapes(a2.get(4));
            //--
            result.items.add(item);
          }
          n++;
        }
      }
    } else {
      result.success = false;
      result.message = "访问服务器出错，请检查您是否已连接网络!";
    }
    return result;
  }

  /**
   * 登录
   * @param sUserName String
   * @param sPassword String
   * @param sUserData String
   * @return LawSettings
   */
  public final LawSettings login(String sUserName, String sPassword, String sUserData) {
    int i;
    String s;
    String sUrl, sPostData;
    HashMap<String,String> map;
    LawSettings result = new LawSettings();
    //--
    token = ""; //登录之始先清空口令
    // The credentials are stored before the request, so later automatic re-logins reuse them even
    // if this attempt fails.
    username = sUserName;
    password = sPassword;
    //--
    sUrl = baseUrl() + "?cmd=login";
    // String.valueOf turns a null name or password into the text "null". sUserData is appended
    // without encoding, so callers must pass it already form-encoded.
    sPostData = "uid=" + URLEncoder.encode(String.valueOf(sUserName)) +
                "&pwd=" + URLEncoder.encode(String.valueOf(sPassword)) +
                "&userdata=" + ((sUserData == null) ? "" : sUserData);
    //--
    StatusResult statusResult = post(sUrl,sPostData);
    if ((statusResult != null) && (statusResult.code == 200)) {
      result.success = true;
      //--
      map = AppUtils.parseQuery(statusResult.message);
      result.message = map.get("msg");
      if (result.message == null)
        result.message = "";
      sUrl = map.get("result"); // 重用sUrl 变量
      if (sUrl == null)
        sUrl = "";
      // Only the exact value "1" enables the account; anything else, including a missing value,
      // leaves enabled false.
      if (!sUrl.equals("1"))
        result.enabled = false;
      else {
        result.enabled = true;
        token = map.get("token");
        if (token == null)
          token = "";
        //--
        i = AppUtils.parseDecimal(map.get("token_life"));
        if (i > 0)
          tokenLifeMinutes = i;
        else
          tokenLifeMinutes = TOKEN_DEF_LIFE;
        //--
        tokenExpireTime = System.currentTimeMillis() + (tokenLifeMinutes * 60 * 1000L);
        // title and textSize return the token and its lifetime in minutes to the caller.
        result.title = token;
        result.textSize = tokenLifeMinutes;
        //--
        s = map.get("vip");
        // hidden is true only when vip is exactly "1".
        if ((s == null) || (s.equals("")) || (!s.equals("1")))
          result.hidden = false; // 无效数据设置为过期
        else
          result.hidden = true;
        //--
        s = map.get("law");
        // dark is true only when law is exactly "1".
        if ((s == null) || (s.equals("")) || (!s.equals("1")))
          result.dark = false; // 无效数据设置为过期
        else
          result.dark = true;
        //--
        result.author = map.get("userdata");
        result.source = map.get("vip_expired");
        result.url = map.get("law_expired");
      }
    } else {
      result.success = false;
      result.enabled = false;
      result.message = "访问服务器出错，请检查您是否已连接网络!";
    }
    return result;
  }

  /**
   * 导出当前 session 参数
   * @return FileRecord
   */
  public final FileRecord getSession() {
    // A snapshot of the credentials and token state; passing it back to setSession lets a token
    // that has not yet expired skip re-login.
    FileRecord record = new FileRecord();
    record.userName = username;
    record.password = password;
    record.token = token;
    record.tokenLifeMinutes = tokenLifeMinutes;
    record.tokenExpireTime = tokenExpireTime;
    return record;
  }

  /**
   * 分页读取指定长度的记录，并读取当前位置的法规内容
   * @param sKey String
   * @param nType int
   * @param nOption int
   * @param nOffset int
   * @param nStart int
   * @param nMaxCount int
   * @return DownloadTask
   */
  public final DownloadTask getLawWithId(String sKey, int nType, int nOption, int nOffset, int nStart, int nMaxCount) {
    int i,j,n;
    ArrayList<String> a1;
    String s, sTableList;
    HashMap<String,String> map;
    DownloadTask result = new DownloadTask();
    //--
    // 必须先判断是否过期
    if (isTokenExpired()) { // 需要重新登录
      LawSettings resultLogin = login(this.username, this.password, "");
      if (!resultLogin.enabled) { // 处理登录失败的错误
        result.success = false;
        result.message = resultLogin.message;
        return result;
      }
    }
    //--
    sTableList = this.appInfo.dbHelper.joinDbNames();
    s = baseUrl();
    // The reply has four parts: a status line, a line of '#'-separated ids, a status line for the
    // law, and then its content. For example, "result=1&count=2\r\n7#9\r\nresult=1&id=7\r\nBody"
    // gives ids {7,9} and the content "Body".
    StatusResult statusResult = post(
      s + "?cmd=getlawwithid" +
          "&token=" + URLEncoder.encode(token),
      "key=" + URLEncoder.encode(sKey) +
      "&type=" + nType +
      "&option=" + nOption +
      "&curindex=" + nOffset +
      "&startindex=" + nStart +
      "&pagesize=" + nMaxCount +
      "&tablelist=" + URLEncoder.encode(sTableList)
    );
    //-- 返回参数检查
    if ((statusResult != null) && (statusResult.code == 200)) {
      result.success = true;
      //--
      i = statusResult.message.indexOf("\r\n");
      if (i <= 0) {
        result.success = false;
        result.message = "服务器返回无效数据!";
      } else {
        //--
        map = AppUtils.parseQuery(statusResult.message.substring(0,i));
        result.message = AppUtils.nullToEmpty(map.get("msg"));
        if (AppUtils.parseDecimal(map.get("result")) == 0)
          result.success = false;
        else {
          result.count = AppUtils.parseDecimal(map.get("count"));
          result.startIndex = AppUtils.parseDecimal(map.get("startindex"));
          result.curIndex = AppUtils.parseDecimal(map.get("curindex"));
          // This reassigns the raw msg, which may be null, unlike the nullToEmpty value set above.
          result.message = map.get("msg");
          // The end of the id line is required; without it the reply is rejected.
          j = statusResult.message.indexOf("\r\n",i+2);
          if (j < 0) {
            result.success = false;
            result.message = "服务器返回无效数据!";
          } else {
            sTableList = statusResult.message.substring(i+2,j);
            a1 = AppUtils.split(sTableList, "#");
            result.ids = new int[a1.size()];
            for (n=0;n<result.ids.length;n++)
              result.ids[n] = AppUtils.parseDecimal(a1.get(n));
            // If the third line is missing, or its result is 0, the method returns success with
            // ids but a null item.
            n = statusResult.message.indexOf("\r\n",j+2);
            if (n < 0)
              return result;
            map = AppUtils.parseQuery(statusResult.message.substring(j+2,n));
            if (AppUtils.parseDecimal(map.get("result")) == 0)
              return result;
            //--
            result.item = new LawRecord();
            result.item.recordId = AppUtils.parseDecimal(map.get("id"));
            result.item.actTime = AppUtils.normalizeSpaces(map.get("acttime"));
            result.item.author = AppUtils.normalizeSpaces(map.get("author"));
            result.item.endTime = AppUtils.normalizeSpaces(map.get("endtime"));
            result.item.pubTime = AppUtils.normalizeSpaces(map.get("pubtime"));
            result.item.title = AppUtils.normalizeSpaces(map.get("title"));
            result.item.xtype = AppUtils.normalizeSpaces(map.get("xtype"));
            // The content is everything after the third CRLF.
            result.item.content = AppUtils.normalizeSpaces(statusResult.message.substring(n+2));
            //--
          }
        }
      }
    } else {
      result.success = false;
      result.message = "访问服务器出错，请检查您是否已连接网络!";
    }
    return result;
  }

  /**
   * 导入 session 参数
   * @param session FileRecord
   */
  public final void setSession(FileRecord session) {
    // A null session resets to the logged-out defaults, so the next query logs in with empty
    // credentials.
    if (session == null) {
      username = "";
      password = "";
      token = "";
      tokenLifeMinutes = TOKEN_DEF_LIFE;
      tokenExpireTime = 0;
    } else {
      // Values are copied as given without checks; a null token is treated as expired by
      // isTokenExpired.
      username = session.userName;
      password = session.password;
      token = session.token;
      tokenLifeMinutes = session.tokenLifeMinutes;
      tokenExpireTime = session.tokenExpireTime;
    }
  }

  /**
   * 读取法规更新信息
   * @param sData String 表名
   * @param nStartDateId int
   * @param nTotalReq int
   * @return LawDetail
   */
  public final LawDetail getUpdateInfo(String sData, int nStartDateId, int nTotalReq) {
    int i,j,n;
    String s;
    ArrayList<String> a1;
    HashMap<String,String> map;
    LawDetail result = new LawDetail();
    //--
    // 必须先判断是否过期
    if (isTokenExpired()) { // 需要重新登录
      LawSettings resultLogin = login(this.username, this.password, "");
      if (!resultLogin.enabled) { // 处理登录失败的错误
        result.success = false;
        result.message = resultLogin.message;
        return result;
      }
    }
    //--
    s = baseUrl();
    // option 0, page size 50 and reqcount 0 are fixed, orgid comes from appInfo.updateStartId, and
    // sData names the table.
    StatusResult statusResult = post(
      s + "?cmd=getupdateinfo" +
          "&token=" + URLEncoder.encode(token),
      "fromid=" + nStartDateId +
      "&option=0" +
      "&pagesize=50" +
      "&orgid=" + appInfo.updateStartId +
      "&reqcount=" + "0" +
      "&totalreq=" + nTotalReq +
      "&table=" + URLEncoder.encode(sData)
    );
    //-- 返回参数检查
    if ((statusResult != null) && (statusResult.code == 200)) {
      result.success = true;
      //--
      i = statusResult.message.indexOf("\r\n");
      if (i <= 0)
        s = statusResult.message;
      else
        s = statusResult.message.substring(0,i);
      //--
      map = AppUtils.parseQuery(s);
      result.message = AppUtils.nullToEmpty(map.get("msg"));
      if (AppUtils.parseDecimal(map.get("result")) == 0)
        result.success = false;
      else if (i <= 0) {
        result.success = false;
        result.message = "服务器返回无效数据!";
      } else {
        result.count = AppUtils.parseDecimal(map.get("count"));
        // fromId echoes the caller's start id rather than a value from the server.
        result.fromId = nStartDateId;
        //--
        if (AppUtils.parseDecimal(map.get("trial")) == 1) {
          result.expanded = true;
        } else
          result.expanded = false;
        //--
        result.titleMsg = AppUtils.decodeEscapes(map.get("titlemsg"));
        result.popMsg = AppUtils.decodeEscapes(map.get("popmsg"));
        result.popUrl = AppUtils.decodeEscapes(map.get("popurl"));
        //--
        j = i + 2;
        // The second line is a '#' list of ids, and the rest of the reply is ignored; for example,
        // "3#8#12" gives ids {3, 8, 12}.
        n = statusResult.message.indexOf("\r\n",j);
        if (n < 0)
          s = statusResult.message.substring(j);
        else
          s = statusResult.message.substring(j,n);
        a1 = AppUtils.split(s, "#");
        result.ids = new int[a1.size()];
        for (int k=0;k<result.ids.length;k++)
          result.ids[k] = AppUtils.parseDecimal(a1.get(k));
      }
    } else {
      result.success = false;
      result.message = "访问服务器出错，请检查您是否已连接网络!";
    }
    return result;
  }

  //注销
  public final void logout() {
    try {
      // Only the token is cleared; the stored credentials stay, so the next query logs in again
      // automatically.
      token = "";
      if (request != null) {
        // Aborting the current request lets a post running on another thread fail out instead of
        // waiting.
        request.abort(); // 中止请求
        request = null;
      }
      if (httpClient != null) {
        // After shutdown the client is nulled, so the next post creates a new one; any exception
        // here is ignored.
        httpClient.getConnectionManager().shutdown(); // 关闭连接池中的连接
        httpClient = null;
      }
      if (httpContext != null)
        httpContext = null;
      if (response != null)
        response = null;
    } catch (Exception e) {
    }
  }

}

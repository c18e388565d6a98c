/*
 * A client for a remote order service: each method builds a new OkHttpStuff against
 * Parameters.WcfUrl, fills a string map that always starts with AndroidOperations.DeviceID under
 * deviceid, and calls one named endpoint. The methods that throw IOException call syncGet and
 * parse the reply with Gson. They either return the result or write it into shared static state:
 * Parameters lists, Employee's image map and the ItemDataNode entries of Parameters.ItemNormal.
 * The methods that take a CallbackResult and a Context hand the map to asyncGet or asyncPost and
 * return at once, so their results arrive only through that callback. Several requests are built
 * from shared state rather than arguments (Parameters.ModifiersArticle, Parameters.OptionsArticle,
 * Parameters.ModeOffline, AndroidOperations.OrderData.SaleLines), so that state must be filled
 * before the call.
 */
package dst.net.droid;

import android.content.Context;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.droid.OkHttpStuff.CallbackResult;
import dst.net.jsonObj.Article;
import dst.net.jsonObj.ArticleLimitData;
import dst.net.jsonObj.ArticleShortCut;
import dst.net.jsonObj.Currencies;
import dst.net.jsonObj.EmployeeImage;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.ItemDataModifier;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.ModifierInfoData;
import dst.net.jsonObj.OptionInfoData;
import dst.net.jsonObj.PreOrderInfo;
import dst.net.wcf.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no fields and keeps no state between calls; every method creates its own OkHttpStuff and
 * map, and anything kept afterwards lives in the static fields of Parameters and Employee.
 */
public class WcfOperations
{

  /**
   * Uses the caller's timeout and reads the reply as a JSON boolean. The result is unboxed into a
   * primitive boolean, so a reply that Gson turns into null, such as an empty body or the literal
   * null, ends in a NullPointerException rather than false.
   */
  public boolean CheckToLoadImages(int timeOut) throws IOException
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl, timeOut);
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    String json_var = okhttp_call.syncGet("CheckToLoadImages/", params);
    Gson gson = new Gson();
    return gson.fromJson(json_var, Boolean.class);
  }

  /**
   * Sends the menu article under the key menuArticle with the client's default timeout and returns
   * the parsed list of integers; an empty reply makes Gson return null instead of an empty list.
   */
  public List<Integer> GetNumIdsMenu(int menuarticle) throws IOException
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl);
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("menuArticle", String.valueOf(menuarticle));
    String json_var = okhttp_call.syncGet("GetNumIdsMenu/", params);

    Type listType = new TypeToken<List<Integer>>() {}.getType();
    Gson gson = new Gson();
    return gson.fromJson(json_var, listType);
  }

  /**
   * Same request and parsing as CheckToLoadImages but against SetArticlesLoaded, so the same
   * unboxing rule applies: the reply must be a JSON true or false.
   */
  public boolean SetArticlesLoaded(int timeOut) throws IOException
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl, timeOut);
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    String json_var = okhttp_call.syncGet("SetArticlesLoaded/", params);
    Gson gson = new Gson();
    return gson.fromJson(json_var, Boolean.class);
  }

  /**
   * The password is not an argument: it is read from Parameters.Password and sent under the key
   * message, so it must be set before this is called. The boolean answer is unboxed as in
   * CheckToLoadImages.
   */
  public boolean CheckPassword(int timeOut) throws IOException
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl, timeOut);
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("message", Parameters.Password);
    String json_var = okhttp_call.syncGet("CheckPassword/", params);
    Gson gson = new Gson();
    return gson.fromJson(json_var, Boolean.class);
  }

  /**
   * Returns the full modifier list as parsed by Gson, with the default timeout; nothing is cached
   * here, and the caller owns the returned list.
   */
  public List<ItemDataModifier> GetAllModifiers() throws IOException
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl);
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    String json_var = okhttp_call.syncGet("GetAllModifiers/", params);

    Type listType = new TypeToken<List<ItemDataModifier>>() {}.getType();
    Gson gson = new Gson();
    return gson.fromJson(json_var, listType);
  }

  /**
   * Parameters.ModeOffline is sent as the text true or false through String.valueOf, so the
   * server's reply for the same folder can differ between the two modes.
   */
  public List<ItemDataNode> GetArticleFolder(int folder) throws IOException
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl);
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("folder", String.valueOf(folder));
    params.put("modeoffline", String.valueOf(Parameters.ModeOffline));
    String json_var = okhttp_call.syncGet("GetArticleFolder/", params);

    Type listType = new TypeToken<List<ItemDataNode>>() {}.getType();
    Gson gson = new Gson();
    return gson.fromJson(json_var, listType);
  }

  /**
   * Replaces Parameters.ShortCutsList wholesale with the parsed reply, dropping any earlier list;
   * an empty reply leaves the field null rather than empty.
   */
  public void GetShortCuts(int timeOut) throws IOException
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl, timeOut);
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("modeoffline", String.valueOf(Parameters.ModeOffline));
    String json_s = okhttp_call.syncGet("GetShortCuts/", params);

    Type listType = new TypeToken<List<ArticleShortCut>>() {}.getType();
    Gson gson = new Gson();
    Parameters.ShortCutsList = gson.fromJson(json_s, listType);
  }

  /**
   * Downloads every employee with a Base64 image, decodes each image into ImageBytes and indexes
   * the employees by Number in Employee.EmployeeImageMap. The intermediate list is emptied at the
   * end, so the map is the only place the data stays.
   */
  public void GetEmployeeImages(int timeOut) throws IOException
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl, timeOut);
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    String json_s = okhttp_call.syncGet("GetEmployees/", params);

    Type listType = new TypeToken<List<EmployeeImage>>() {}.getType();
    Gson gson = new Gson();
    Employee.EmployeeImageList = gson.fromJson(json_s, listType);

    // A new SparseArray is built on each call, so employees returned by an earlier call but not by
    // this one disappear from the map.
    Employee.EmployeeImageMap = new SparseArray<>();
    int count = Employee.EmployeeImageList.size();
    for (int i = 0; i < count; i++)
    {
      // Each employee is decoded in its own try, so one bad entry, such as an Image that is not
      // valid Base64, is printed and skipped while the others are still added.
      try
      {
        EmployeeImage e = Employee.EmployeeImageList.get(i);
        e.ImageBytes = Base64.decode(e.Image);
        // Keyed by employee number; if two entries share a number, the later one in the reply
        // replaces the earlier one.
        Employee.EmployeeImageMap.put(e.Number, e);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    // Only the list is cleared, not set to null, so later readers see an empty EmployeeImageList;
    // the EmployeeImage objects are still reachable through the map.
    Employee.EmployeeImageList.clear();
  }

  /**
   * Never throws; every failure is logged through AndroidOperations.AppendLog and printed. When
   * isFirst is set, both image folders are emptied first. The method then fetches the list of
   * article ids that have images and downloads each image into a jpg file under
   * Parameters.FileImagePath. Progress moves from step_num up to about step_num + 40, spread
   * evenly over the images.
   */
  public void ReadArticlesImages(MainActivity.LoadViewTask progress, int step_num, boolean isFirst, int timeOut)
  {
    try
    {
      // On first load, wipe the cached images before downloading them again
      if (isFirst)
      {
        String path = Parameters.FileImagePath;
        File directory = new File(path);
        // isDirectory is false when the folder does not exist, so a missing folder is skipped
        // instead of making list() return null.
        if (directory.isDirectory())
        {
          String[] children = directory.list();
          // Only direct children are removed; File.delete returns false for a subfolder that still
          // has content, and that result is ignored, so such folders stay in place.
          for (int i = 0; i < children.length; i++)
            new File(directory, children[i]).delete();
        }

        // The render folder is cleared with the same rules, although this method only ever writes
        // into FileImagePath.
        path = Parameters.FileImagePathRender;
        directory = new File(path);
        if (directory.isDirectory())
        {
          String[] children = directory.list();
          for (int i = 0; i < children.length; i++)
            new File(directory, children[i]).delete();
        }
      }

      // One client with the caller's timeout is used for the id list and for every image request
      // that follows.
      OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl, timeOut);
      Map<String, String> params = new HashMap<>();
      params.put("deviceid", AndroidOperations.DeviceID);
      String json_s = okhttp_call.syncGet("GetArticleImagesList/", params);
      Type listType = new TypeToken<List<Integer>>() {}.getType();
      Gson gson = new Gson();
      List<Integer> ids = gson.fromJson(json_s, listType);

      // steps accumulates as a double so that fractional increments are not lost. For example, 8
      // ids give an increment of 5, so progress reports step_num + 5, + 10 and so on up to + 40.
      // With 3 ids the increment is 13.33…, and the first report is step_num + 13 because of the
      // int cast.
      double steps = 0;
      double incremento = 0;
      // The guard avoids dividing by zero; with no ids the loop body never runs and progress is
      // never updated.
      if (ids.size() > 0)
        incremento = 40d / ids.size();
      for (int a = 0; a < ids.size(); a++)
      {
        // Asks the VM to collect before each download, since every iteration decodes a whole image
        // into a new byte array.
        System.gc();
        steps += incremento;
        // The map is shared with the list request, so it is cleared and deviceid is put back;
        // without the clear, keys from the previous request would stay in the map.
        params.clear();
        params.put("deviceid", AndroidOperations.DeviceID);
        params.put("article", String.valueOf(ids.get(a)));
        json_s = okhttp_call.syncGet("GetArticleImage/", params);

        BufferedOutputStream bos = null;

        // This inner try covers one image only: a bad reply or a write error is logged with the
        // ReadArticlesImages1 prefix, and the loop goes on to the next id.
        try
        {
          Article article = gson.fromJson(json_s, Article.class);
          // FileImagePath is joined by plain concatenation, so it must end with a separator. Files
          // are named after article.Number from the reply, not after the requested id.
          String pathImg = Parameters.FileImagePath + article.Number + ".jpg";

          byte[] buffer = Base64.decode(article.Image);
          File imageFile = new File(pathImg);
          // createNewFile returns false for an existing file, which is ignored; FileOutputStream
          // then truncates it, so a redownload overwrites the old image.
          imageFile.createNewFile();
          bos = new BufferedOutputStream(new FileOutputStream(imageFile));
          bos.write(buffer, 0, buffer.length);
        }
        catch (Exception ex)
        {
          AndroidOperations.AppendLog("ReadArticlesImages1:" + ex.getMessage());
          ex.printStackTrace();
        }
        finally
        {
          // Closing flushes the BufferedOutputStream; without it, the last buffered bytes of the
          // image would not reach the file.
          if (bos != null)
            bos.close();
        }

        // progress may be null so that images can be loaded without a progress display.
        if (progress != null)
          progress.Update(step_num + (int) steps);
      }
    }
    catch (Exception ex)
    {
      AndroidOperations.AppendLog("ReadArticlesImages2:" + ex.getMessage());
      ex.printStackTrace();
    }
  }

  /**
   * Sends the menu article and menu number and discards the reply; failures only surface as
   * IOException from syncGet.
   */
  public void EndMenuTransaction(int menuarticle, int menunumber) throws IOException
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl);
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("menuarticle", String.valueOf(menuarticle));
    params.put("menuNumber", String.valueOf(menunumber));

    okhttp_call.syncGet("EndMenuTransaction/", params);
  }

  /**
   * Returns the order lines the server holds in memory for this device, parsed into
   * FreezeSalesOrderLine objects; an empty reply yields null.
   */
  public List<FreezeSalesOrderLine> GetLinesInMemory() throws IOException
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl);
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    String json_var = okhttp_call.syncGet("GetLinesInMemory/", params);

    Type listType = new TypeToken<List<FreezeSalesOrderLine>>() {}.getType();
    Gson gson = new Gson();
    return gson.fromJson(json_var, listType);
  }

  /**
   * Calls the GetCurrentPreorders endpoint and returns its parsed list, with the default timeout.
   */
  public List<PreOrderInfo> GetPreorderList() throws IOException
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl);
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    String json_var = okhttp_call.syncGet("GetCurrentPreorders/", params);

    Type listType = new TypeToken<List<PreOrderInfo>>() {}.getType();
    Gson gson = new Gson();
    return gson.fromJson(json_var, listType);
  }

  /**
   * Overwrites Parameters.CurrencyList with the parsed reply, so readers of that field see the new
   * list only after this returns.
   */
  public void GetCurrencyList(int timeOut) throws IOException
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl, timeOut);
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    String json_var = okhttp_call.syncGet("GetCurrencyList/", params);

    Type listType = new TypeToken<List<Currencies>>() {}.getType();
    Gson gson = new Gson();
    Parameters.CurrencyList = gson.fromJson(json_var, listType);
  }

  /**
   * Overwrites Parameters.ModifierLists with the reply, with the same replace-not-merge behaviour
   * as GetCurrencyList.
   */
  public void GetModifierLists(int timeOut) throws IOException
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl, timeOut);
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    String json_var = okhttp_call.syncGet("GetModifierLists/", params);

    Type listType = new TypeToken<List<ModifierInfoData>>() {}.getType();
    Gson gson = new Gson();
    Parameters.ModifierLists = gson.fromJson(json_var, listType);
  }

  /**
   * Overwrites Parameters.OptionLists with the reply, with the same replace-not-merge behaviour as
   * GetCurrencyList.
   */
  public void GetOptionLists(int timeOut) throws IOException
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl, timeOut);
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    String json_var = okhttp_call.syncGet("GetOptionLists/", params);

    Type listType = new TypeToken<List<OptionInfoData>>() {}.getType();
    Gson gson = new Gson();
    Parameters.OptionLists = gson.fromJson(json_var, listType);
  }

  /**
   * Copies the server's sold amounts and sales limits onto the articles already loaded in
   * Parameters.ItemNormal, so that tree must be built first. Returned articles that GetArticle
   * does not find are skipped, and a null or empty reply changes nothing.
   */
  public void GetQuantityAll() throws IOException
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl);
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    String json_var = okhttp_call.syncGet("GetQuantityAll/", params);

    Type listType = new TypeToken<List<ArticleLimitData>>() {}.getType();
    Gson gson = new Gson();
    List<ArticleLimitData> list = gson.fromJson(json_var, listType);

    if ((list != null) && (list.size() > 0))
    {
      for (int i = 0; i <= list.size() - 1; i++)
      {
        ItemDataNode Item = Parameters.ItemNormal.GetArticle(list.get(i).Article);
        if (Item != null)
        {
          Item.SoldAmount = list.get(i).Quantity;
          Item.SalesCount = list.get(i).SalesCount;
          // An article is blocked only when it has a positive limit that has been reached. For
          // example, SalesCount 10 with SoldAmount 10 sets Forbidden, while SalesCount 0 means no
          // limit and always clears it.
          Item.Forbidden = (Item.SalesCount > 0) && (Item.SoldAmount >= Item.SalesCount);
        }
      }
    }
  }

  /**
   * The reply must be a JSON string literal; Gson strips the quotes and returns its text, or null
   * for an empty reply.
   */
  public String CheckAvailability(int timeOut) throws IOException
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl);
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    String json_var = okhttp_call.syncGet("CheckAvailability/", params);

    Type listType = new TypeToken<String>() {}.getType();
    Gson gson = new Gson();
    return gson.fromJson(json_var, listType);
  }

  /**
   * From here on, the methods send asynchronously and return before the server answers; their
   * outcome reaches callBackPageEvent, with contextApp handed to OkHttpStuff alongside it.
   */
  public void GetFaxPrinters(CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    okhttp_call.asyncGet("GetFaxPrinters/", params, callBackPageEvent, contextApp);
  }

  public void GetCurrentSession(CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    okhttp_call.asyncGet("GetCurrentSession/", params, callBackPageEvent, contextApp);
  }

  /**
   * The printer names are joined into one comma-separated value. For example, ["2","5"] becomes
   * 2,5 after the trailing comma is cut, and an empty list sends an empty string.
   */
  public void PrintFaxMessage(ArrayList<String> lines, String printmessage, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("message", printmessage);

    String sLines = "";
    for (int i = 0; i < lines.size(); i++)
      sLines += lines.get(i) + ",";
    if (sLines.length() > 0)
      sLines = sLines.substring(0, sLines.length() - 1);
    params.put("printers", sLines);
    okhttp_call.asyncGet("PrintFaxMessage/", params, callBackPageEvent, contextApp);
  }

  public void GetEmployeeList(CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    okhttp_call.asyncGet("GetEmployeeList/", params, callBackPageEvent, contextApp);
  }

  /**
   * Sends the employee number as an int converted to text, unlike SelectEmployee, which takes the
   * number as typed text.
   */
  public void SelectEmployeeFromList(int number, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("number", String.valueOf(number));
    okhttp_call.asyncGet("SelectEmployeeFromList/", params, callBackPageEvent, contextApp);
  }

  /**
   * String.valueOf on a null String reference gives the text null, so a missing number is sent as
   * that word rather than as an empty value.
   */
  public void SelectEmployee(String number, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("number", String.valueOf(number));
    okhttp_call.asyncGet("SelectEmployee/", params, callBackPageEvent, contextApp);
  }

  public void SelectTypeHasp(CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    okhttp_call.asyncGet("SelectTypeHasp/", params, callBackPageEvent, contextApp);
  }

  public void GetUsualCustomersList(CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    okhttp_call.asyncGet("GetUsualCustomersList/", params, callBackPageEvent, contextApp);
  }

  public void GetFloorList(CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    okhttp_call.asyncGet("GetFloorList/", params, callBackPageEvent, contextApp);
  }

  public void GetRoomList(int floor, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("floor", String.valueOf(floor));
    okhttp_call.asyncGet("GetRoomList/", params, callBackPageEvent, contextApp);
  }

  public void GetFloorHotelList(CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    okhttp_call.asyncGet("GetFloorHotelList/", params, callBackPageEvent, contextApp);
  }

  /**
   * Uses the longer asyncGet overload so the caller decides through showWait whether a wait
   * indicator is shown; the trailing null is the extra object that ChangeQuantity otherwise fills.
   */
  public void GetTableList(int floor, CallbackResult callBackPageEvent, Context contextApp, boolean showWait)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("floor", String.valueOf(floor));
    okhttp_call.asyncGet("GetTableList/", params, callBackPageEvent, contextApp, showWait, null);
  }

  /**
   * Passes showWait through the same longer asyncGet overload as GetTableList.
   */
  public void GetOpenTableList(int floor, CallbackResult callBackPageEvent, Context contextApp, boolean showWait)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    okhttp_call.asyncGet("GetOpenTableList/", params, callBackPageEvent, contextApp, showWait, null);
  }

  public void FreeTableLock(CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    okhttp_call.asyncGet("FreeTableLock/", params, callBackPageEvent, contextApp);
  }

  /**
   * Adds one article line. Besides the arguments, it sends Parameters.ModeOffline and the
   * modifiers and options currently selected in Parameters.ModifiersArticle and
   * Parameters.OptionsArticle, so those lists must hold the choices for this article. course
   * travels under the key forcedinnermode.
   */
  public void AddFreezeLine(int article, double quantity, double price, int piece, int course, String freetext, boolean fromPromotion, int weight, double litre, String newText, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("article", String.valueOf(article));
    params.put("quantity", String.valueOf(quantity));
    params.put("price", String.valueOf(price));
    params.put("piece", String.valueOf(piece));
    params.put("forcedinnermode", String.valueOf(course));
    params.put("freetext", freetext);
    params.put("fromPromotion", String.valueOf(fromPromotion));
    params.put("weight", String.valueOf(weight));
    params.put("litre", String.valueOf(litre));
    // newText goes through String.valueOf, so a null arrives as the text null, while freetext is
    // put into the map unchanged.
    params.put("newText", String.valueOf(newText));
    params.put("modeOffLine", String.valueOf(Parameters.ModeOffline));

    // Modifier numbers are joined with commas, for example 3 and 7 give 3,7. A null list or an
    // empty list sends an empty string.
    String modifiersLine = "";
    if (Parameters.ModifiersArticle != null)
    {
      for (int t = 0; t < Parameters.ModifiersArticle.size(); t++)
        modifiersLine += Parameters.ModifiersArticle.get(t).Modifier + ",";
      if (modifiersLine.length() > 0)
        modifiersLine = modifiersLine.substring(0, modifiersLine.length() - 1);
    }
    params.put("modifiers", modifiersLine);

    // Options are joined the same way from their Article numbers, so the server receives article
    // numbers, not option entries.
    String optionalsLine = "";
    if (Parameters.OptionsArticle != null)
    {
      for (int t = 0; t < Parameters.OptionsArticle.size(); t++)
        optionalsLine += Parameters.OptionsArticle.get(t).Article + ",";
      if (optionalsLine.length() > 0)
        optionalsLine = optionalsLine.substring(0, optionalsLine.length() - 1);
    }
    params.put("options", optionalsLine);

    okhttp_call.asyncGet("AddFreezeArticle/", params, callBackPageEvent, contextApp);
  }

  /**
   * Convenience overload that forwards with no extra object.
   */
  public void ChangeQuantity(int lineNumber, double newQuantity, CallbackResult callBackPageEvent, Context contextApp)
  {
    ChangeQuantity(lineNumber, newQuantity, callBackPageEvent, contextApp, null);
  }

  /**
   * obj is not sent to the server; it is passed to asyncGet together with the callback.
   */
  public void ChangeQuantity(int lineNumber, double newQuantity, CallbackResult callBackPageEvent, Context contextApp, Object obj)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("lineid", String.valueOf(lineNumber));
    params.put("newquantity", String.valueOf(newQuantity));
    okhttp_call.asyncGet("DoChangeQuantity/", params, callBackPageEvent, contextApp, obj);
  }

  public void IsLite(CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    okhttp_call.asyncGet("IsLite/", params, callBackPageEvent, contextApp);
  }

  public void GetOrderTotal(CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    okhttp_call.asyncGet("GetOrderTotal/", params, callBackPageEvent, contextApp);
  }

  /**
   * Uses Parameters.WcfTimeOut instead of the default timeout used by most asynchronous calls. The
   * selected lines travel as one JSON array in the lines value, and a null or empty list sends an
   * empty string.
   */
  public void MakeTransfer(int destTable, int desTableMembers, ArrayList<FreezeSalesOrderLine> lines, int customer, int customerEstablishment, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl, Parameters.WcfTimeOut);
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("destTable", String.valueOf(destTable));
    params.put("desTableMembers", String.valueOf(desTableMembers));
    params.put("customer", String.valueOf(customer));
    params.put("customerEstablishment", String.valueOf(customerEstablishment));

    Gson gson = new Gson();
    if (lines != null && !lines.isEmpty())
    {
      String jsonLines = gson.toJson(lines);
      params.put("lines", jsonLines);
    }
    else
      params.put("lines", "");

    okhttp_call.asyncGet("MakeTransfer/", params, callBackPageEvent, contextApp);
  }

  /**
   * Also uses Parameters.WcfTimeOut. directPay and change are sent as text, and a null
   * currencyCode becomes the text null through String.valueOf.
   */
  public void ProcessPayment(int printTicket, boolean directPay, double change, String currencyCode, int lineNumber, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl, Parameters.WcfTimeOut);
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("printTicket", String.valueOf(printTicket));
    params.put("directPay", String.valueOf(directPay));
    params.put("change", String.valueOf(change));
    params.put("currencyCode", String.valueOf(currencyCode));
    params.put("lineNumber", String.valueOf(lineNumber));

    okhttp_call.asyncGet("ProcessPayment/", params, callBackPageEvent, contextApp);
  }

  /**
   * type is sent as printTo. Only in offline mode are the device's own SaleLines serialised into
   * lines; online, an empty lines value is sent.
   */
  public void MakePackingSlip(int type, CallbackResult callBackPageEvent, Context contextApp, boolean applyOfficialTip)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("printTo", String.valueOf(type));
    params.put("applyOfficialTip", String.valueOf(applyOfficialTip));

    if (Parameters.ModeOffline)
    {
      Gson gson = new Gson();
      String jsonLines = gson.toJson(AndroidOperations.OrderData.SaleLines);
      params.put("lines", jsonLines);
    }
    else
      params.put("lines", "");

    // A POST to MakePackingslip without the trailing slash used by the GET endpoints; the lines
    // JSON can be large, and it travels in this request.
    okhttp_call.asyncPost("MakePackingslip", params, callBackPageEvent, contextApp);
  }

  /**
   * importe is sent as amount and currencyCode as currency; the rate and the decimal count go as
   * text, so the server does the currency arithmetic.
   */
  public void AddOrderPay(String method, double importe, boolean chargeToRoom, String currencyCode, String currencyDescription, double currencyRate, int decimals, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("method", method);
    params.put("amount", String.valueOf(importe));
    params.put("chargeToRoom", String.valueOf(chargeToRoom));
    params.put("currency", currencyCode);
    params.put("currencyDescription", currencyDescription);
    params.put("currencyRate", String.valueOf(currencyRate));
    params.put("decimals", String.valueOf(decimals));

    okhttp_call.asyncGet("AddOrderPay/", params, callBackPageEvent, contextApp);
  }

  /**
   * Follows the same offline rule as MakePackingSlip: local SaleLines are posted only when
   * Parameters.ModeOffline is set, and an empty lines value is sent otherwise.
   */
  public void wcf_MakeSend(boolean createSubOrder, boolean emptySaleAfter, boolean applyOfficialTip, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("createSubOrder", String.valueOf(createSubOrder));
    params.put("emptySaleAfter", String.valueOf(emptySaleAfter));
    params.put("applyOfficialTip", String.valueOf(applyOfficialTip));

    if (Parameters.ModeOffline)
    {
      Gson gson = new Gson();
      String jsonLines = gson.toJson(AndroidOperations.OrderData.SaleLines);
      params.put("lines", jsonLines);
    }
    else
      params.put("lines", "");

    okhttp_call.asyncPost("MakeSend", params, callBackPageEvent, contextApp);
  }

  /**
   * Unlike the offline-only methods above, this always posts the full
   * AndroidOperations.OrderData.SaleLines, so OrderData must be set; returnlines asks the server
   * whether to answer with lines.
   */
  public void UpdateLinesMemory(CallbackResult callBackPageEvent, Context contextApp, boolean returnLines)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);

    Gson gson = new Gson();
    String jsonLines = gson.toJson(AndroidOperations.OrderData.SaleLines);
    params.put("lines", jsonLines);
    params.put("returnlines", String.valueOf(returnLines));

    okhttp_call.asyncPost("UpdateLinesMemory", params, callBackPageEvent, contextApp);
  }

  public void ClearPays(CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);

    okhttp_call.asyncGet("ClearPays/", params, callBackPageEvent, contextApp);
  }

  public void GetPaymentMethods(CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);

    okhttp_call.asyncGet("GetPaymentMethods/", params, callBackPageEvent, contextApp);
  }

  public void GetArticlePieces(int article, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("article", String.valueOf(article));

    okhttp_call.asyncGet("GetArticlePieces/", params, callBackPageEvent, contextApp);
  }

  public void GetPrinters(CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);

    okhttp_call.asyncGet("GetPrinters/", params, callBackPageEvent, contextApp);
  }

  /**
   * Calls the GetKitchenPredefined endpoint; the list arrives only through the callback.
   */
  public void GetPredefinedList(CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);

    okhttp_call.asyncGet("GetKitchenPredefined/", params, callBackPageEvent, contextApp);
  }

  /**
   * Sends the modifiers of Parameters.ModifiersArticle for one line as three values: modifier
   * numbers, matching with-flags and a free text. The list is read without a null check, so it
   * must be set before the call.
   */
  public void UpdateModifiers(int lineNumber, int articleNumber, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);

    String modifiersLine = "";
    String isWithLine = "";
    String freetextText = "";
  	
  	// Builds parallel comma lists. For example, modifier 4 with and 9 without give modifiers 4,9
  	// and isWith 1,0. The entry whose Modifier is -1 supplies the free text; if there are several,
  	// the last one wins, and with none an empty string is sent.
  	for(int t = 0; t < Parameters.ModifiersArticle.size();t++)
  	{
  		modifiersLine+= Parameters.ModifiersArticle.get(t).Modifier + ",";
  		isWithLine+= (Parameters.ModifiersArticle.get(t).IsWith ? "1" : "0") +",";
  		if(Parameters.ModifiersArticle.get(t).Modifier == -1)
  			freetextText = Parameters.ModifiersArticle.get(t).Description;
  	}
  	
  	// Both lists get one comma per entry, so one length check covers cutting the trailing comma
  	// from both.
  	if(modifiersLine.length() > 0)
  	{
  		modifiersLine = modifiersLine.substring(0, modifiersLine.length() -1);
  		isWithLine = isWithLine.substring(0, isWithLine.length() -1);
  	}
  	params.put("deviceid", AndroidOperations.DeviceID);
    params.put("lineid", String.valueOf(lineNumber));
    params.put("articleNumber", String.valueOf(articleNumber));    
    params.put("modifiers", modifiersLine);
    params.put("isWith", isWithLine);
    params.put("freetext", freetextText);
    
    okhttp_call.asyncGet("UpdateModifiers/", params, callBackPageEvent, contextApp);
  }

  /**
   * optionals must not be null. Their Article numbers are joined with commas into options, for
   * example 11 and 12 become 11,12, and realLineNumber is sent as lineid.
   */
  public void UpdateOptionals(int realLineNumber, int article, int piece, ArrayList<FreezeSalesOrderLineOption> optionals, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("lineid", String.valueOf(realLineNumber));
    params.put("article", String.valueOf(article));
    params.put("piece", String.valueOf(piece));

    String optionalsLine = "";
    for (int i = 0; i < optionals.size(); i++)
      optionalsLine += optionals.get(i).Article + ",";
    if (optionalsLine.length() > 0)
      optionalsLine = optionalsLine.substring(0, optionalsLine.length() - 1);
    params.put("options", optionalsLine);

    okhttp_call.asyncGet("UpdateOptionals/", params, callBackPageEvent, contextApp);
  }

  /**
   * The weight is an int here, while ChangeLitre sends a double; both are sent as text under their
   * own keys for the same line id.
   */
  public void ChangeWeight(int lineNumber, int articleWeight, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("lineid", String.valueOf(lineNumber));
    params.put("newweight", String.valueOf(articleWeight));
    okhttp_call.asyncGet("DoChangeWeight/", params, callBackPageEvent, contextApp);
  }

  public void ChangeLitre(int lineNumber, double articleLitre, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("lineid", String.valueOf(lineNumber));
    params.put("newlitre", String.valueOf(articleLitre));
    okhttp_call.asyncGet("DoChangeLitre/", params, callBackPageEvent, contextApp);
  }

  /**
   * Sends the new price as text under newprice for the line given as lineid.
   */
  public void ChangePrice(int lineNumber, double currentPrice, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("lineid", String.valueOf(lineNumber));
    params.put("newprice", String.valueOf(currentPrice));
    okhttp_call.asyncGet("ChangePrice/", params, callBackPageEvent, contextApp);
  }

  public void ChangeText(int lineNumber, String newText, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("lineid", String.valueOf(lineNumber));
    params.put("newText", String.valueOf(newText));
    okhttp_call.asyncGet("ChangePrice/", params, callBackPageEvent, contextApp);
  }

  /**
   * Sends the article code together with articleSource, so the same code can be looked up from
   * different sources.
   */
  public void GetArticleInfo(int artCode, int articleSource, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("article", String.valueOf(artCode));
    params.put("articleSource", String.valueOf(articleSource));
    okhttp_call.asyncGet("GetArticleInfo/", params, callBackPageEvent, contextApp);
  }

  /**
   * The reason may be null and is put into the map unchanged; the flag becomes the text true or
   * false.
   */
  public void LineInvite(int lineNumber, boolean invited, CallbackResult callBackPageEvent, Context contextApp, String reason)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    // invited is sent as state.
    params.put("lineNumber", String.valueOf(lineNumber));
    params.put("state", String.valueOf(invited));
    params.put("reason", reason);
    okhttp_call.asyncGet("InviteLine/", params, callBackPageEvent, contextApp);
  }

  /**
   * Sends the line, a reason and the amount to remove, so a partial quantity can be deleted rather
   * than the whole line.
   */
  public void DeleteLine(int lineNumber, String reason, double quantity, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("lineNumber", String.valueOf(lineNumber));
    params.put("reason", reason);
    // quantity is sent as amountToDelete.
    params.put("amountToDelete", String.valueOf(quantity));
    okhttp_call.asyncGet("DeleteLine/", params, callBackPageEvent, contextApp);
  }

  /**
   * Same comma join as PrintFaxMessage, applied to the kitchen printer list; an empty list sends
   * an empty printers value.
   */
  public void PrintKitchenMessage(ArrayList<String> kitchenlist, String printmessage, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("message", printmessage);

    String sLines = "";
    for (int i = 0; i < kitchenlist.size(); i++)
      sLines += kitchenlist.get(i) + ",";
    if (sLines.length() > 0)
      sLines = sLines.substring(0, sLines.length() - 1);
    params.put("printers", sLines);
    okhttp_call.asyncGet("PrintKitchenMessage/", params, callBackPageEvent, contextApp);
  }

  public void ExitApplication(CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    okhttp_call.asyncGet("ExitApplication/", params, callBackPageEvent, contextApp);
  }

  /**
   * The article code is sent under menuarticle, the same key EndMenuTransaction uses.
   */
  public void GetMenuArticles(int artCode, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("menuarticle", String.valueOf(artCode));
    okhttp_call.asyncGet("GetMenuArticles/", params, callBackPageEvent, contextApp);
  }

  /**
   * The promotion article code goes under promoArticle; the articles arrive only through the
   * callback.
   */
  public void GetPromoArticles(int artCode, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("promoArticle", String.valueOf(artCode));
    okhttp_call.asyncGet("GetPromoArticles/", params, callBackPageEvent, contextApp);
  }

  /**
   * Calls the GetOrderDiner endpoint; the diners arrive only through the callback.
   */
  public void GetCurrentDiners(CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    okhttp_call.asyncGet("GetOrderDiner/", params, callBackPageEvent, contextApp);
  }

  /**
   * dinerNumber is sent under the key nextcourse, and cancelmode is sent as the text true or
   * false.
   */
  public void SetCurrentDiner(int dinerNumber, boolean blnCancelMode, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("nextcourse", String.valueOf(dinerNumber));
    params.put("cancelmode", String.valueOf(blnCancelMode));
    okhttp_call.asyncGet("SetCurrentDiner/", params, callBackPageEvent, contextApp);
  }

  /**
   * Moves one line to another course; the line number goes as lineid and the course as newcourse.
   */
  public void wcf_DoChangeCourse(int linenumber, int articleCourse, CallbackResult callBackPageEvent, Context contextApp)
  {
    OkHttpStuff okhttp_call = new OkHttpStuff(Parameters.WcfUrl); // Normal timeout on some methods
    Map<String, String> params = new HashMap<>();
    params.put("deviceid", AndroidOperations.DeviceID);
    params.put("lineid", String.valueOf(linenumber));
    params.put("newcourse", String.valueOf(articleCourse));
    okhttp_call.asyncGet("DoChangeCourse/", params, callBackPageEvent, contextApp);
  }

}

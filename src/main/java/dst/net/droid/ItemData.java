/*
 * Builds the list of article nodes shown under one root article, plus a map from article number to
 * node, by one of four modes. Mode 2 copies the option articles of the root's option lists into
 * new nodes. Mode 3 takes the root's pieces from the local menu or normal catalogue, or asks the
 * server when online outside menu mode. Modes 2 and 3 report through resultFuncMakeResult when the
 * data is ready, and the server path only does so later, from its callback. The lookup and image
 * methods then read Nodes by position and MapNodes by number.
 */
package dst.net.droid;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.ArticleOptionInfoData;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.OptionInfoData;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemData {

	public List<ItemDataNode> Nodes = new ArrayList<>();
	public Map<Integer, ItemDataNode> MapNodes= new HashMap<Integer, ItemDataNode>();
	public int Root;
	/**
	 * The mode codes are in the comment below. Modes 0 and 1 fill only NodesOriginal and never
	 * call resultFuncMakeResult, so Nodes and MapNodes stay empty for them.
	 */
	public ItemData(int rootParent, boolean IsMenuMode,  int mode, int piece, final Activity activity, final AndroidOperations.ResultInterface resultFuncMakeResult) throws IOException {

		Root = rootParent;

		// mode 0:ALL, mode 1:FATHER, mode 2:ONLYOPTIONS, MODE 3:NOT OPTIONS

		if (mode ==0 ){
			// ALL
			NodesOriginal = new ArrayList();
		}
		else if (mode ==1) {
			// FATHER
			NodesOriginal = new WcfOperations().GetArticleFolder(rootParent);
		}
		else if (mode ==2 ){
			// ONLY OPTIONS
			OptNodes = new ArrayList<>();
			// The root is looked up in the menu catalogue or the normal one, and its ChildOptions
			// list the option-list numbers whose articles become this level.
			ItemDataNode tmp;
			if (IsMenuMode) {
				tmp = Parameters.ItemMenu.GetArticle(rootParent);
			} else {
				tmp = Parameters.ItemNormal.GetArticle(rootParent);
			}
			// Each option number is matched against every entry of Parameters.OptionLists, so an
			// option list that matches twice adds its articles twice.
			for (int option : tmp.ChildOptions) {
				for (OptionInfoData op : Parameters.OptionLists) {
						if (op.Number == option) {
							OptNodes.addAll(Arrays.asList(op.Articles));
						}
					}
			}
			for (int i =0; i < OptNodes.size(); i++) {
				ItemDataNode n = new ItemDataNode();
				n.Number = OptNodes.get(i).Number;
				n.Description1 = OptNodes.get(i).Description1;
				n.Description2 = OptNodes.get(i).Description2;
				n.Description3 = OptNodes.get(i).Description3;
				n.Description4 = OptNodes.get(i).Description4;
				// Price is taken from the tariff at the current table's tariff index, and only
				// when the article has tariffs; otherwise Price stays as the new node was
				// constructed.
				if (OptNodes.get(i).Tariffs.length>0)
					n.Price = OptNodes.get(i).Tariffs[AndroidOperations.CurrentTableTariff].Price;
				n.TextColor = OptNodes.get(i).TextColor;
				n.BackColor = OptNodes.get(i).BackColor;
				n.TicketText = OptNodes.get(i).TicketText;
				n.Tar = OptNodes.get(i).Tariffs;
				Nodes.add(n);
				// Nodes keeps every copy, but the map is keyed by Number, so a later option
				// article with the same number replaces the earlier one in MapNodes.
				MapNodes.put(Nodes.get(i).Number, Nodes.get(i));
			}
			if (resultFuncMakeResult!=null)
				resultFuncMakeResult.ResultOk();
		}
		else if (mode ==3) {
			// NOT OPTIONS
			if (Parameters.ModeOffline) {
				ItemDataNode tmp;
				if (IsMenuMode) {
					tmp = Parameters.ItemMenu.GetArticle(rootParent);
				} else {
					tmp = Parameters.ItemNormal.GetArticle(rootParent);
				}
				// A root that is missing or has no pieces leaves both collections empty, and the
				// callback still fires.
				if (tmp!= null) {
					if (tmp.Pieces!=null) {
						// Arrays.asList gives a fixed-size list backed by the Pieces array, so
						// Nodes shares its node objects with the catalogue article.
						Nodes = Arrays.asList(tmp.Pieces);
						for (int i =0; i < Nodes.size(); i++) {
							MapNodes.put(Nodes.get(i).Number, Nodes.get(i));
						}
					}
				}
				if (resultFuncMakeResult!=null)
					resultFuncMakeResult.ResultOk();
			}
			else {
				if (IsMenuMode) {
					ItemDataNode tmp = Parameters.ItemMenu.GetArticle(rootParent);
					if (tmp!= null) {
						if (tmp.Pieces!=null) {
							Nodes = Arrays.asList(tmp.Pieces);
							for (int i =0; i < Nodes.size(); i++)
								MapNodes.put(Nodes.get(i).Number, Nodes.get(i));
						}
					}
					if (resultFuncMakeResult!=null)
						resultFuncMakeResult.ResultOk();
				}
				else {
					WcfOperations wcf = new WcfOperations();
					// The request is asynchronous, so the constructor returns with Nodes still
					// empty and callers must wait for ResultOk. A null reply or a failure cancels
					// and finishes the activity without calling ResultOk, so this path needs a
					// non-null activity.
					wcf.GetArticlePieces(rootParent, new OkHttpStuff.CallbackResult() {
						@Override
						public void CallbackOk(String json, Object obj) {
							Type t;
							if (json ==null) {
								activity.setResult(Activity.RESULT_CANCELED);
								activity.finish();
								return;
							}
							t = new TypeToken<List<ItemDataNode>>(){}.getType();
							// The reply is parsed as a JSON array of nodes and replaces Nodes
							// wholesale before the map is rebuilt from it.
							Nodes = new Gson().fromJson(json, t);
							for (int i =0; i < Nodes.size(); i++)
								MapNodes.put(Nodes.get(i).Number, Nodes.get(i));
							if (resultFuncMakeResult!=null)
								resultFuncMakeResult.ResultOk();
						}

						@Override
						public void CallbackFailure() {
							activity.setResult(Activity.RESULT_CANCELED);
							activity.finish();
						}
					}, activity);
				}
			}
		}
	}

	/**
	 * Uses normal rather than menu mode, with no activity and no completion callback.
	 */
	public ItemData(int rootParent, int mode) throws IOException {
		this(rootParent, false, mode, -1, null, null);
	}

	public ItemDataNode GetArticle(int article) {
		return MapNodes.get(article);
	}

	/**
	 * An out-of-range position is logged and gives null rather than an exception.
	 */
	public ItemDataNode GetArticleByPosition(int position){
		try {
			return Nodes.get(position);
		}
		catch(Exception e){
			AndroidOperations.AppendLog("GetArticleByPosition:" + e.getMessage());
			return null;
		}
	}

	/**
	 * Here an out-of-range position throws from Nodes.get, because only a null node is handled.
	 */
	public byte[] GetImage(int position){
		ItemDataNode nd = Nodes.get(position);
		if (nd != null)
			return Item.GetImage(nd.Number);
		else
			return null;
	}
	public byte[] GetImageByNumber(int article){
		if (MapNodes==null) return null;
		ItemDataNode nd = MapNodes.get(article);
		if (nd != null)
			return Item.GetImage(nd.Number);
		else
			return null;
	}
	/**
	 * Rendering works from the whole node rather than only its number, unlike the two image
	 * lookups above.
	 */
	public byte[] GetImageRendered(int article) {
		ItemDataNode nd = MapNodes.get(article);
		if (nd != null)
			return Item.GetRenderImage(nd);
		else
			return null;
	}
	/**
	 * OptNodes is filled only in mode 2, and NodesOriginal only in modes 0 and 1.
	 */
	public List<ArticleOptionInfoData> OptNodes;
	public List<ItemDataNode> NodesOriginal;

}

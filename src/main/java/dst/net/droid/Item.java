/*
 * Loads article data into folders keyed by node number and reads article images from disk. All
 * instance methods share the folder map. Each folder holds its original nodes plus a filtered list
 * and a by-number map, and GetFolder rebuilds both from the originals on every call. Lookups by
 * article number scan every folder. Static helpers build option and piece data on demand and load
 * either the raw or the rendered JPEG bytes, returning null when a file cannot be read.
 */
package dst.net.droid;

import android.app.Activity;

import dst.net.jsonObj.ItemDataNode;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Item 
{
    /**
     * Folders keyed by node number; the list constructor stores its single folder under key 0.
     */
    private Map<Integer, ItemData> _items;
    private static final int BUFFER_SIZE = 1024 * 4;
    
    public Item() 
    {
    	_items = new HashMap<Integer, ItemData>();
    }
    
    public Item(List<ItemDataNode> data) throws IOException
    {
    	_items = new HashMap<Integer, ItemData>();
    	
    	ItemData itemData = new ItemData(0, 0);
    	for(int i = 0; i < data.size(); i ++){
    		// Reading back index i assumes NodesOriginal starts empty, so the i-th entry is the
    		// node just added.
    		itemData.NodesOriginal.add(data.get(i).clone());
    		
    		// This first fill filters only on CanSellOnTime; unlike GetFolder, it keeps Hidden
    		// nodes.
    		if(itemData.NodesOriginal.get(i).CanSellOnTime()){
    			itemData.Nodes.add(itemData.NodesOriginal.get(i));
    		}
    	}
    	
    	// Finally, set the items
    	for(int i = 0; i < itemData.Nodes.size(); i ++){
    		// If two nodes share a Number, the later one replaces the earlier one in MapNodes.
    		itemData.MapNodes.put(itemData.Nodes.get(i).Number, itemData.Nodes.get(i));
    	}
    	
    	_items.put(0, itemData);
    }
    
    public int GetTotalItems(){
    	if(_items == null)
    		return 0;
    	
    	// Counts folders, not articles.
    	return _items.size();
    }
    
    public ItemData GetFolder(int nodeNumber)throws IOException
    {
    	ItemData itemData = _items.get(nodeNumber);
    	if(itemData == null){
    		// A folder not yet in the map is created and cached here, then filtered the same way
    		// as a cached one.
    		itemData = new ItemData(nodeNumber, 1);
    		
    		// NEED to refresh list of items available, based on current time
    		itemData.Nodes.clear();
    		itemData.MapNodes.clear();
    		
    		for(int i = 0; i < itemData.NodesOriginal.size(); i++){
    			if(itemData.NodesOriginal.get(i).CanSellOnTime() && !itemData.NodesOriginal.get(i).Hidden)
    				itemData.Nodes.add(itemData.NodesOriginal.get(i));
    		}
    		
    		for(int i = 0; i < itemData.Nodes.size(); i ++){
        		itemData.MapNodes.put(itemData.Nodes.get(i).Number, itemData.Nodes.get(i));
        	}
    		
    		_items.put(nodeNumber, itemData);
    		
    		return itemData;
    	}
    		
    	// Nodes and MapNodes are cleared and rebuilt from NodesOriginal on every call, so
    	// CanSellOnTime and Hidden are tested again. Skipping the clear would let entries pile up
    	// across calls.
    	itemData.Nodes.clear();
    	itemData.MapNodes.clear();
    	
    	for(int i = 0; i < itemData.NodesOriginal.size(); i++){
			if(itemData.NodesOriginal.get(i).CanSellOnTime() && !itemData.NodesOriginal.get(i).Hidden)
				itemData.Nodes.add(itemData.NodesOriginal.get(i));
		}
		
		for(int i = 0; i < itemData.Nodes.size(); i ++){
    		itemData.MapNodes.put(itemData.Nodes.get(i).Number, itemData.Nodes.get(i));
    	}
    	
    	return itemData;
    }
    
    public int GetParent(int nodeNumber)
    {
    	// HashMap order is unspecified, so if the number is in several folders, which Root comes
    	// back is not fixed; -1 means no folder holds it.
    	for(ItemData i : _items.values())
    	{
    		if(i.GetArticle(nodeNumber) != null)
    			return i.Root;
    	}
    	
    	return -1;
    }
    
    public ItemDataNode GetArticle(int nodeNumber)
    {
    	for(ItemData i : _items.values())
    	{
    		ItemDataNode found = i.GetArticle(nodeNumber);
    		
    		if(found != null)
    			return found;
    	}
    	
    	return null;
    }
    
    public static ItemData GetOptionals(int nodeNumber, int piece, boolean fromMenu, Activity activity, AndroidOperations.ResultInterface resInterface) throws IOException
    {
    	// Neither helper caches its result in _items; each call builds a new ItemData.
    	return new ItemData(nodeNumber, fromMenu, 2, piece, activity, resInterface);
    }
    
    public static ItemData GetPieces(int nodeNumber, boolean fromMenu, Activity activity, AndroidOperations.ResultInterface resInterface) throws IOException
    {
    	return new ItemData(nodeNumber, fromMenu, 3, -1, activity, resInterface);
    }
    
    public static byte[] GetImage(int ArticleNumber)
    {
        byte[] mSingleImageData;
        mSingleImageData = null;

        // A missing or unreadable file ends in the IOException branch and yields null, which
        // ImagePromoAdapter.getView treats as having no article image, so it draws a plain
        // coloured square instead.
        String path = Parameters.FileImagePath + ArticleNumber + ".jpg";
        if (path!=null && path.length()>0) {
            try (FileInputStream fIn = new FileInputStream(path))
            {
        		BufferedInputStream bufferedInputStream = new BufferedInputStream(fIn);
        		DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);
        		mSingleImageData = toByteArray(dataInputStream);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                mSingleImageData = null;
            }
        }
        else{
        	AndroidOperations.AppendLog("PAth is NULL");
        }
        return mSingleImageData;
    }
    
    /**
     * Get the bytes from an InputStream.
     *
     * @param in
     * @return
     * @throws IOException
     */
    public static byte[] toByteArray(InputStream in) throws IOException
    {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /**
     * Copy bytes from an InputStream to an OutputStream.
     *
     * @param input
     * @param output
     * @return the number of bytes copied
     * @throws IOException
     */
    public static long copy(InputStream input, OutputStream output)	throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n = 0;
        // read can return fewer bytes than the buffer holds, so the loop runs until -1. For
        // example, a 10000-byte stream might be read as 4096, 4096 and 1808 bytes, and 10000 is
        // returned.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
    
    public static byte[] GetRenderImage(ItemDataNode item)
    {
        byte[] mSingleImageData;
        mSingleImageData = null;

        // This name must match the one SaveRenderImage writes: the number, an underscore, then the
        // four descriptions with '/' removed. For example, number 12 with "A/B", "C", "", "" gives
        // 12_ABC.jpg.
        String path = Parameters.FileImagePathRender + item.Number + "_" + item.Description1.replace("/", "") + item.Description2.replace("/", "") + item.Description3.replace("/", "")+ item.Description4.replace("/", "")+".jpg";

        try
        {
        	// Try read file
            if (path != null && path.length() > 0)
            {
                try (FileInputStream fIn = new FileInputStream(path))
                {
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(fIn);
                    DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);
                    mSingleImageData = toByteArray(dataInputStream);
                }
            }
            else
            {
                mSingleImageData = null;
            }
            
        }
        catch (IOException ex)
        {
            // A null result means there is no cached render, so getView draws, saves and decodes a
            // new one.
            mSingleImageData = null;
        }
        
        return mSingleImageData;
    }
}

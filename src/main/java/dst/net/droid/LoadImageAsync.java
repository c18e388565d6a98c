/*
 * Fills an article grid with an ImageAdapter for a root folder once the task has run, with no
 * background work of its own. The context must be a ShowRegisterAct, whose article clicks are
 * switched off at construction and reactivated through ActivateGridDelayed after the adapter is
 * set.
 */
package dst.net.droid;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.GridView;

import java.io.UnsupportedEncodingException;

public class LoadImageAsync extends AsyncTask<Void, Void, Void> {

    Context _context;
    GridView _grid;
    int _rootFolder;

    public LoadImageAsync(Context context, GridView grid, int rootFolder) {
        _grid = grid;
        _context = context;
        _rootFolder = rootFolder;
        ((ShowRegisterAct) context).AcceptArticleClicks= false;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        try {
            ImageAdapter adapter  = new ImageAdapter(_rootFolder, _context);
            _grid.setAdapter(adapter);
                ((ShowRegisterAct) _context).ActivateGridDelayed();
            _grid.buildDrawingCache();
        } catch (UnsupportedEncodingException e) {
            AndroidOperations.AppendLog("LoadImageAsync onPost:" + e.getMessage());
            e.printStackTrace();
        }
    }
}

/*
 * Lets the user fill in the contents of a menu article: it loads the menu's component articles
 * (from the locally held article when offline, or by a web call otherwise), shows them in a grid
 * filtered by a row of diner buttons, and keeps the chosen lines in the shared
 * AndroidOperations.LinesInMenu list shown in a second list view. Tapping an article runs a chain
 * of sub-screens started with startActivityForResult (piece, options, modifiers, course), and each
 * result in onActivityResult starts the next step. During the chain, _selectedItem carries the
 * pending article and Parameters.OptionsArticle and ModifiersArticle carry the choices until
 * MakeAddMenuLine turns them into a line. Existing lines can have their quantity, modifiers,
 * options or course changed, or be deleted after permission checks. The screen returns RESULT_OK
 * with the menu's line id only when at least one line exists, and it passes RESULT_FIRST_USER from
 * a child or from an internal error back to its caller.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.ItemDataNode;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MenuActionAct extends Activity {

	/**
	 * Number of the menu article being composed; used to fetch its component lines and sent to the
	 * option screens as the parent menu.
	 */
	private int _article;
	private String _articleName;
	/**
	 * When true, the MenuOperations limit checks are skipped, both when adding articles and when
	 * changing a line's quantity.
	 */
	private boolean _menuType;
	/**
	 * Line id of the menu in the order; passed to StartMenuTransaction and returned in the OK
	 * result.
	 */
	private int _idLine;
	/**
	 * Quantity of the menu itself, shown in the header and passed to the MenuOperations limit
	 * checks.
	 */
	private double _quantity;
	private Button btnArticles, btnLines;
	private ListView _menuLines;
	private ImageMenuAdapter _menuAdapter;
	private RegisterMenuLinesAdapter _regLines;
	private TextView _txtCurrentLine;
	private TextView _txtAmountArticle;
	/**
	 * Amount applied to the next article added; reset to 1 after each add and when switching to
	 * the lines view.
	 */
	private int _currentAmount = 1;
	private FrameLayout _frameLines, _frameArticles;
	private WcfOperations _wcf;
	private AndroidOperations _andOP;
	/**
	 * Article whose sub-screen result is pending, or a stub holding only an article number when an
	 * existing line is edited; read back in onActivityResult and nulled once a step completes.
	 */
	private ItemDataNode _selectedItem;
	public int CurrentPosition;
	private LinearLayout dinerLayout;
	private Button btnDiner1, btnDiner2, btnDiner3, btnDiner4, btnDiner5, btnDiner6, btnDiner7, btnDiner8;
	/**
	 * Zero-based index of the active diner button; starts at -1 so the first ActivateDiner call is
	 * never skipped.
	 */
	private int _currentDiner;
	/**
	 * Line count at entry, compared on cancel to decide whether to ask about saving.
	 */
	private int _linesMenu;
	/**
	 * Lowest visible diner button index after SetButtonNames, used as the initial filter.
	 */
	private int _firstDinner;
	public boolean AcceptMenu;

	private Handler _handler;
	/**
	 * Time of the last add; restamped by _runnable when that runnable runs.
	 */
	public Date LastArticleAdded;
	private int _waitMiliSeconds;
	/**
	 * Gate for EventDataClick; cleared after a sub-screen returns and set again by
	 * _runnableEnableGrid after _waitMiliSecondsToEnable ms.
	 */
	public boolean AcceptArticleClicks;
	private Runnable _runnable;
	private int _waitMiliSecondsToEnable;
	private Runnable _runnableEnableGrid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menuaction);
		Bundle extras = getIntent().getExtras();
		_wcf = new WcfOperations();

		// Missing extras fall back to article 0, line id -1, quantity 1 and menu type false.
		_article = extras.getInt("article", 0);
		_articleName = extras.getString("articleName");
		_menuType = extras.getBoolean("menuType", false);
		_idLine = extras.getInt("idline", -1);
		_quantity = extras.getDouble("quantity", 1);
		_firstDinner = 0;

		_currentDiner = -1;
		_andOP = new AndroidOperations(this);
		AcceptArticleClicks = true;

		_handler = new Handler();
		LastArticleAdded = new Date();
		_waitMiliSeconds = 300;
		_waitMiliSecondsToEnable = 400;
		AcceptMenu = false;
		// Posted 300 ms after each add; if more than 250 ms (300 - 50) have passed since
		// LastArticleAdded and clicks are accepted, it stamps LastArticleAdded with the current
		// time.
		_runnable = new Runnable() {
			public void run() {


				if ((new Date().getTime() - LastArticleAdded.getTime()) > (_waitMiliSeconds - 50) && AcceptArticleClicks) {
					LastArticleAdded = new Date();
				}
			}
		};

		// Posted by ActivateGridDelayed to reopen the article grid to clicks after 400 ms.
		_runnableEnableGrid = new Runnable() {
			@Override
			public void run() {
				AcceptArticleClicks = true;

			}
		};

		final TextView txtCurrentDetail = findViewById(R.id.regtxtMenuArticle);
		_txtCurrentLine = findViewById(R.id.regtxtCurrentMenuLine);

		_txtAmountArticle = findViewById(R.id.regtxtMenuAmountArticle);

		Button btnMenuCancel = findViewById(R.id.regbtnMenuCancel);
		Button btnQty = findViewById(R.id.menuActQty);
		Button btnDelete = findViewById(R.id.menuActDelete);
		Button btnMod = findViewById(R.id.menuActMod);
		Button btnOpt = findViewById(R.id.menuActOpt);
		Button btnFinish = findViewById(R.id.regbtnMenuOk);

		btnFinish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AcceptMenu();
			}
		});


		btnMod.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Each line action first needs a non-empty list and a row at the adapter's
				// selected position; otherwise a select-a-line toast is shown.
				if (_regLines.getCount() > 0  && _menuLines.getItemAtPosition(_regLines.getPosition()) != null) {
					AskModifiers();
				} else {
					Toast.makeText(MenuActionAct.this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
				}
			}
		});



		btnOpt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (_regLines.getCount() > 0 && _menuLines.getItemAtPosition(_regLines.getPosition()) != null) {
					AskOptionals();
				} else {
					Toast.makeText(MenuActionAct.this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnQty.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (_regLines.getCount() > 0 && _menuLines.getItemAtPosition(_regLines.getPosition()) != null) {
					FreezeSalesOrderLine editLine = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());
					EditAmount(editLine);
				} else {
					Toast.makeText(MenuActionAct.this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (_regLines.getCount() > 0 && _menuLines.getItemAtPosition(_regLines.getPosition()) != null) {
					AskRemoveLine();
				} else {
					Toast.makeText(MenuActionAct.this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
				}
			}
		});



		btnMenuCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Only a change in the number of lines since entry counts as an edit: then the
				// save prompt is shown, otherwise the screen cancels at once.
				if (_linesMenu != _regLines.getCount()) {
					Exit();
				} else {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});

		_txtAmountArticle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The quantity screen is opened with isArticle false, so its result under request
				// 0 sets the amount for the next article rather than an existing line.
				Intent intent = new Intent(MenuActionAct.this, AskQuantityAct.class);
				intent.putExtra("quantity", (double) _currentAmount);
				intent.putExtra("isArticle", false);
				startActivityForResult(intent, 0);
			}

		});

		btnArticles = findViewById(R.id.regbtnMenuArticles);
		btnLines = findViewById(R.id.regbtnMenuLines);
		_menuLines = findViewById(R.id.menuLines);

		// The transaction is started before LinesInMenu is bound to the adapter, so the list view
		// shows what that shared list holds for this menu line.
		AndroidOperations.StartMenuTransaction(_idLine);
		_regLines = new RegisterMenuLinesAdapter(this, R.layout.registeritemdiner, AndroidOperations.LinesInMenu, false);
		_menuLines.setAdapter(_regLines);

		_linesMenu = _regLines.getCount();

		btnArticles.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SetArticles(true);
			}
		});

		btnLines.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switching to the lines view drops any pending amount back to 1.
				_currentAmount = 1;
				_txtAmountArticle.setText("1x");
				SetArticles(false);
			}
		});

		_frameLines = findViewById(R.id.regframeMenuLines);
		_frameArticles = findViewById(R.id.regframeMenuArticles);

		txtCurrentDetail.setText(_quantity + " " + _articleName);

		dinerLayout = findViewById(R.id.menuLinearDiners);
		// The diner row is expected to hold eight buttons at child indices 0 to 7; SetButtonNames
		// and SetButtonDinerEvents rely on the same count.
		btnDiner1 = (Button) dinerLayout.getChildAt(0);
		btnDiner2 = (Button) dinerLayout.getChildAt(1);
		btnDiner3 = (Button) dinerLayout.getChildAt(2);
		btnDiner4 = (Button) dinerLayout.getChildAt(3);
		btnDiner5 = (Button) dinerLayout.getChildAt(4);
		btnDiner6 = (Button) dinerLayout.getChildAt(5);
		btnDiner7 = (Button) dinerLayout.getChildAt(6);
		btnDiner8 = (Button) dinerLayout.getChildAt(7);



		// Both paths build Parameters.ItemMenu, which AskOptionals later uses to look up a line's
		// article, and an ImageMenuAdapter, then take the set of available diners from it.
		if (Parameters.ModeOffline) {
			try {
				Parameters.ItemMenu = new Item(Arrays.asList(Parameters.ItemNormal.GetArticle(_article).MenuLines));
			} catch (IOException e) {
				e.printStackTrace();
			}
			_menuAdapter = new ImageMenuAdapter(false, MenuActionAct.this, Arrays.asList(Parameters.ItemNormal.GetArticle(_article).MenuLines));
			// Available diners must be set before SetButtonNames, which hides buttons not in that
			// set and picks _firstDinner; ActivateDiner then filters on that index.
			AndroidOperations.CurrentMenuAvailableDiners = _menuAdapter.GetAvailableDiners();
			SetButtonNames();
			SetButtonDinerEvents();
			ActivateDiner(_firstDinner);
			SetArticles(true);

			// When the menu already has lines, the lines view is shown instead of the grid;
			// performClick also resets the pending amount.
			if (AndroidOperations.LinesInMenu.size() > 0) {
				btnLines.performClick();
			}

		} else {
			OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {

				@Override
				public void CallbackOk(String s, Object obj) {
					// The response body is parsed by Gson as a JSON array of ItemDataNode, and
					// getOptModInfo runs on the parsed list before it feeds the item store and the
					// adapter.
					Gson gson = new Gson();
					Type listType = new TypeToken<List<ItemDataNode>>(){}.getType();
					List<ItemDataNode> articleMenuLines = gson.fromJson(s, listType);
					AndroidOperations.getOptModInfo(articleMenuLines);
					try {
						Parameters.ItemMenu = new Item(articleMenuLines);
					} catch (IOException e) {
						e.printStackTrace();
					}
					_menuAdapter = new ImageMenuAdapter(false, MenuActionAct.this, articleMenuLines);
					AndroidOperations.CurrentMenuAvailableDiners = _menuAdapter.GetAvailableDiners();

					// View updates are posted to the UI thread, since Android views may only be
					// touched there.
					runOnUiThread(() -> {
						SetButtonNames();
						SetButtonDinerEvents();
						ActivateDiner(_firstDinner);
						SetArticles(true);

						if (AndroidOperations.LinesInMenu.size() > 0) {
							btnLines.performClick();
						}
					});

				}

				@Override
				public void CallbackFailure() {
					AndroidOperations.AppendLog("MenuActionAct:GetMenuArticles - DISCONNECT");
					setResult(RESULT_CANCELED);
					finish();

				}

			};

			_wcf.GetMenuArticles(_article, callback, MenuActionAct.this);
		}

	}

	/**
	 * Returns OK with the menu's line id when LinesInMenu holds at least one line; an empty menu
	 * is returned as cancelled.
	 */
	private void AcceptMenu() {
		if (AndroidOperations.LinesInMenu.size() > 0) {
			AcceptMenu = true;
			Bundle bundle = new Bundle();
			bundle.putInt("idline", _idLine);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Opens the quantity screen for the given line; a null line or any exception shows the
	 * change-quantity error instead.
	 */
	public void EditAmount(FreezeSalesOrderLine selectedItem) {

		try {
			if (selectedItem != null) {
				DoChangeQuantityActivity(selectedItem);
			} else {
				_andOP = new AndroidOperations(MenuActionAct.this);
				_andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
			}
		} catch (Exception ex) {
			_andOP = new AndroidOperations(MenuActionAct.this);
			_andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
		}
	}

	/**
	 * Shows either the article grid or the lines list, hides the other frame, and disables the
	 * button of the view already shown.
	 */
	private void SetArticles(boolean showArticles) {
		if (showArticles) {
			btnArticles.setEnabled(false);
			btnLines.setEnabled(true);
			_frameArticles.setVisibility(View.VISIBLE);
			_frameLines.setVisibility(View.INVISIBLE);
		} else {
			btnLines.setEnabled(false);
			btnArticles.setEnabled(true);
			_frameLines.setVisibility(View.VISIBLE);
			_frameArticles.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Each button activates its own zero-based index, matching its child position in dinerLayout.
	 */
	private void SetButtonDinerEvents() {

		btnDiner1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ActivateDiner(0);
			}
		});

		btnDiner2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ActivateDiner(1);
			}
		});

		btnDiner3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ActivateDiner(2);

			}
		});

		btnDiner4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ActivateDiner(3);

			}
		});

		btnDiner5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ActivateDiner(4);

			}
		});

		btnDiner6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ActivateDiner(5);

			}
		});

		btnDiner7.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ActivateDiner(6);

			}
		});

		btnDiner8.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ActivateDiner(7);
			}
		});
	}

	/**
	 * Walks the eight buttons from last to first. A button stays visible only if its pass name is
	 * non-empty and its one-based number (i + 1) is in CurrentMenuAvailableDiners; otherwise it is
	 * set to GONE. Because the loop runs downward, _firstDinner ends at the lowest visible index:
	 * with diners 2 and 4 available (indices 1 and 3) it is set to 3, then to 1.
	 */
	private void SetButtonNames() {
		Button button;
		for (int i = 7; 0 <= i; i--) {
			button = (Button) dinerLayout.getChildAt(i);

			if (Parameters.ECDinnerPassNames[i].length() > 0 && AndroidOperations.CurrentMenuAvailableDiners.contains(i + 1)) {
				button.setText(Parameters.ECDinnerPassNames[i]);
				_firstDinner = i;
			} else {
				button.setVisibility(View.GONE);

			}

		}
	}

	private void ActivateDiner(int diner) {
		// Choosing the active diner again returns early without rebuilding the grid.
		if (_currentDiner == diner) {
			return;
		}
		_currentDiner = diner;
		Button button;
		// The active button is shown disabled and every other button is enabled.
		for (int i = 0; i < dinerLayout.getChildCount(); i++) {
			button = (Button) dinerLayout.getChildAt(i);
			if (i == _currentDiner) {
				button.setEnabled(false);
			} else {
				button.setEnabled(true);
			}

		}
		GridView gdArticles = findViewById(R.id.gridviewMenuArticles);
		// The adapter filter takes the one-based diner number, so index 0 filters on diner 1;
		// setting the adapter again redraws the grid.
		_menuAdapter.ApplyDinerfilter(_currentDiner + 1);
		gdArticles.setAdapter(_menuAdapter);
	}

	/**
	 * Dispatches sub-screen results by request code: 0 quantity, 3 modifiers of an existing line,
	 * 4 options of an existing line, 5 course, 8 modifiers of a new article, 9 options of a new
	 * article, 10 pieces, 1011 permission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// RESULT_FIRST_USER from any child is passed on to this screen's caller and this screen
		// finishes.
		if (resultCode == RESULT_FIRST_USER) {
			AndroidOperations.AppendLog("BackToMain FROM:" + this.toString());
			setResult(RESULT_FIRST_USER);
			finish();
		}

		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				boolean isArticle = data.getBooleanExtra("isArticle", false);
				int quantity = data.getIntExtra("newQty", 1);
				// An article-quantity result applies to the selected line, subject to the menu
				// limit unless _menuType is set; otherwise it becomes the amount for the next
				// article.
				if (isArticle) {
					int position = _regLines.getPosition();
					FreezeSalesOrderLine editLine = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(position);
					if (_menuType || MenuOperations.CanChangeAmountInsideMenu(editLine, quantity, _quantity)) {
						editLine.Quantity = quantity;
						SetCurrentLine(editLine);
						_regLines.notifyDataSetChanged();
					} else {
						Toast.makeText(MenuActionAct.this, R.string.CannotAddDinnerType, Toast.LENGTH_LONG).show();
					}

				} else {
					_currentAmount = quantity;
					_txtAmountArticle.setText(_currentAmount + "x");
				}
			}
		} else if (requestCode == 3) {
			if (resultCode == RESULT_OK && _selectedItem != null) {
				Log.i("getView()", "UpdateModifiers_Start");
				int position = _regLines.getPosition();
				FreezeSalesOrderLine editLine = AndroidOperations.LinesInMenu.get(position);

				// The line's modifiers are replaced as a whole by the collected list, each copied
				// into a new FreezeSalesOrderLineModifier; an empty list leaves the line with an
				// empty array.
				editLine.Modifiers = new FreezeSalesOrderLineModifier[Parameters.ModifiersArticle.size()];

				for (int i = 0; i < Parameters.ModifiersArticle.size(); i++) {
					FreezeSalesOrderLineModifier modifier = new FreezeSalesOrderLineModifier();
					modifier.Modifier = Parameters.ModifiersArticle.get(i).Modifier;
					modifier.Description = Parameters.ModifiersArticle.get(i).Description;
					editLine.Modifiers[i] = modifier;
				}

				Parameters.ModifiersArticle.clear();
				_regLines.notifyDataSetChanged();
				_selectedItem = null;
				// Clicks stay blocked until ActivateGridDelayed reopens them 400 ms later.
				AcceptArticleClicks = false;
				ActivateGridDelayed();

			}
		} else if (requestCode == 8) {
			if (resultCode == RESULT_OK) {
				if (_selectedItem != null) {
					// After modifiers, a pending article either goes to course selection, which
					// adds it under request 5, or is added now; the shared option and modifier
					// lists are then set to null.
					if (_selectedItem.AskDinnerPass) {
						DoChangeCourse(true);
					} else {
						MakeAddMenuLine(_selectedItem, true);
						_selectedItem = null;
						Parameters.OptionsArticle = null;
						Parameters.ModifiersArticle = null;
						AcceptArticleClicks = false;
						ActivateGridDelayed();
					}
				}
			} else {
				// A cancelled modifier screen adds nothing and reopens the grid after the delay.
				AcceptArticleClicks = true;
				ActivateGridDelayed();
			}
		} else if (requestCode == 9) {
			if (resultCode == RESULT_OK && _selectedItem != null) {
				String description = data.getStringExtra("newDescription");
				
				// The options screen returns the line text, which becomes the article's ticket
				// text; the chain then moves on to modifiers, course or the add itself.
				_selectedItem.TicketText = description;

				if (_selectedItem.HasModifiersAutoShow) {
					AskArticleModifiers(_selectedItem);
				} else {
					if (_selectedItem.AskDinnerPass) {
						DoChangeCourse(true);
					} else {
						MakeAddMenuLine(_selectedItem, false);
						
					}
				}
			}

		} else if (requestCode == 4) {
			if (resultCode == RESULT_OK) {
				if (_selectedItem != null) {

					// idLine here is the list position sent by AskOptionals, so it indexes
					// LinesInMenu directly.
					int idLine = data.getIntExtra("idLine", -1);
					String description = data.getStringExtra("newDescription");

					FreezeSalesOrderLine freezeLine = AndroidOperations.LinesInMenu.get(idLine);

					// The line's options are rebuilt from Parameters.OptionsArticle and numbered
					// 0..n-1.
					ArrayList<FreezeSalesOrderLineOption> newOptionsLine = UpdateOptions(idLine);
					freezeLine.Description = description;
					freezeLine.Options = new FreezeSalesOrderLineOption[newOptionsLine.size()];
					int i = 0;
					for (FreezeSalesOrderLineOption newOption : newOptionsLine) {
						freezeLine.Options[i] = newOption;
						i++;
					}

					_regLines.notifyDataSetChanged();

					_selectedItem = null;
					if (Parameters.OptionsArticle != null) {
						Parameters.OptionsArticle.clear();
					}
				}

				AcceptArticleClicks = false;
				ActivateGridDelayed();

			} else if (Parameters.OptionsArticle != null) {
				// A cancelled screen leaves the line's preloaded options behind; they are dropped
				// so no later line takes them.
				Parameters.OptionsArticle.clear();
			}
		} else if (requestCode == 10) {
			// Ask Pieces
			if (resultCode == RESULT_OK) {
				String newDescription = data.getStringExtra("newDescription");
				int qtyPiece = data.getIntExtra("piece", -1);
				// With the piece chosen, the chain moves on; options get descriptionType 1 so the
				// option screen shows the new ticket text.
				_selectedItem.TicketText = newDescription;
				_selectedItem.Piece = qtyPiece;
				if (_selectedItem.HasOptionsAutoShow && _selectedItem.ChildOptions.length > 0) {

					AskArticleOptionals(_selectedItem, ShowRegisterAct.MaxID, 1);

				} else if (_selectedItem.HasModifiersAutoShow) {
					AskArticleModifiers(_selectedItem);
				} else {
					if (_selectedItem.AskDinnerPass) {
						DoChangeCourse(true);
					} else {
						MakeAddMenuLine(_selectedItem, true);
						_selectedItem = null;
						_regLines.notifyDataSetChanged();
					}
				}
			}
		} else if (requestCode == 5) {
			// Change Course
			if (resultCode == RESULT_OK) {
				try {
					int newCourse = data.getIntExtra("newCourse", 1);
					boolean isNew = data.getBooleanExtra("isNew", false);

					// isNew marks a course chosen for a pending article, which is then added;
					// otherwise the course goes to the selected existing line.
					if (isNew) {
						_selectedItem.CourseNumber = newCourse;
						MakeAddMenuLine(_selectedItem, true);
						_selectedItem = null;
					} else {
						FreezeSalesOrderLine changeLine = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());
						changeLine.CourseNumber = newCourse;
					}

					_regLines.notifyDataSetChanged();
					AcceptArticleClicks = false;
					ActivateGridDelayed();

				} catch (Exception e) {
					AndroidOperations.AppendLog("ChangeCourseMenu:" + e.getMessage());
					setResult(RESULT_FIRST_USER);
					finish();
				}
			}
		} else if (requestCode == 1011) {
			if (resultCode == RESULT_OK) {
				// The permission screen's answer goes to the callback held in
				// AndroidOperations.PermissionResultCallBack.
				AndroidOperations.PermissionResultCallBack.Ok();
			} else {
				AndroidOperations.PermissionResultCallBack.NotOk();
			}
		} else {
			// Any other request code just reopens article clicks.
			AcceptArticleClicks = true;
		}

	}

	/**
	 * Builds new option records from Parameters.OptionsArticle, as filled by the options screen.
	 * Each record is tagged with the given line id and numbered by position; for example, three
	 * options get Number 0, 1 and 2.
	 */
	private ArrayList<FreezeSalesOrderLineOption> UpdateOptions(int idLine) {
		ArrayList<FreezeSalesOrderLineOption> fsOptions = new ArrayList<FreezeSalesOrderLineOption>();
		FreezeSalesOrderLineOption option;
		for (int i = 0; i < Parameters.OptionsArticle.size(); i++) {
			option = new FreezeSalesOrderLineOption();
			option.IdLine = idLine;
			option.Number = i;
			option.Article = Parameters.OptionsArticle.get(i).Article;
			option.Description = Parameters.OptionsArticle.get(i).Description;
			option.Price = Parameters.OptionsArticle.get(i).Price;
			fsOptions.add(option);
		}

		return fsOptions;
	}

	/**
	 * Passes the line's quantity and printed flags to the quantity screen; its result comes back
	 * under request 0.
	 */
	private void DoChangeQuantityActivity(FreezeSalesOrderLine selectedItem) {

		Intent intent = new Intent(MenuActionAct.this, AskQuantityAct.class);
		intent.putExtra("quantity", selectedItem.Quantity);
		intent.putExtra("printed", selectedItem.Printed);
		intent.putExtra("printedInKitchen", selectedItem.PrintedInKitchen);
		startActivityForResult(intent, 0);

	}

	/**
	 * Deletion can need two permission checks: a line printed in the kitchen needs
	 * PER_DELETE_LINE, then CheckDeleteLinePrinted asks for PER_DELETE_LINE_AFTERTICKET if the
	 * line is also printed. A denied check does nothing, and a line not printed in the kitchen
	 * goes straight to the confirm dialog.
	 */
	private void AskRemoveLine() {

		// A position at or past the count means there is no valid selection.
		if (_regLines.getPosition() >= _regLines.getCount() || _menuLines.getItemAtPosition(_regLines.getPosition()) == null) {
			Toast.makeText(MenuActionAct.this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
			return;
		}

		// Declared final so the permission callback can capture it.
		final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());
		if (line.PrintedInKitchen) {
			AndroidOperations.PermissionResult result = new AndroidOperations.PermissionResult() {

				@Override
				public void Ok() {
					CheckDeleteLinePrinted(line);
				}

				@Override
				public void NotOk() {

				}
			};

			AndroidOperations.CheckPermission(this, result, TypePermissions.PER_DELETE_LINE);
		} else {
			RemoveLineAction();
		}

	}

	private void CheckDeleteLinePrinted(FreezeSalesOrderLine line) {
		if (line.Printed) {

			AndroidOperations.PermissionResult result = new AndroidOperations.PermissionResult() {

				@Override
				public void Ok() {
					RemoveLineAction();
				}

				@Override
				public void NotOk() {

				}
			};

			AndroidOperations.CheckPermission(this, result, TypePermissions.PER_DELETE_LINE_AFTERTICKET);
		} else {
			RemoveLineAction();
		}
	}

	/**
	 * Asks for confirmation in a dialog that cannot be cancelled; only Yes removes the line.
	 */
	private void RemoveLineAction() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						RemoveLineActionStep2();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_dialog_icon);
		builder.setMessage(R.string.ShowRegisterAskRemoveLine).setPositiveButton(R.string.Yes, dialogClickListener).setNegativeButton(R.string.No, dialogClickListener).setCancelable(false).show();

	}

	/**
	 * Reads the selected row again at confirm time; a failed remove is logged and ends the screen
	 * with RESULT_FIRST_USER.
	 */
	private void RemoveLineActionStep2() {

		if (_menuLines.getItemAtPosition(_regLines.getPosition()) != null) {
			FreezeSalesOrderLine line = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());
			try {
				_regLines.remove(line);
				_regLines.notifyDataSetChanged();
			} catch (Exception e) {
				AndroidOperations.AppendLog("RemoveLineMenuActionStep2:" + e.getMessage());
				setResult(RESULT_FIRST_USER);
				finish();
			}
		}
	}

	/**
	 * Called at the end of a sub-screen flow to let article clicks through again after
	 * _waitMiliSecondsToEnable.
	 */
	public void ActivateGridDelayed() {
		_handler.postDelayed(_runnableEnableGrid, _waitMiliSecondsToEnable);
	}

	/**
	 * Save prompt on cancel: Yes goes through AcceptMenu, which still cancels if no lines remain,
	 * and No cancels.
	 */
	private void Exit() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						AcceptMenu();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						setResult(RESULT_CANCELED);
						finish();
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_dialog_icon);
		builder.setMessage(R.string.MenuActionAskSave).setPositiveButton(R.string.Yes, dialogClickListener).setNegativeButton(R.string.No, dialogClickListener).setCancelable(false).show();

	}

	/**
	 * Handles a tap on a menu article. A new article passes through an ordered chain of steps
	 * (piece, options, modifiers, course), each started only when the article asks for it, and
	 * MakeAddMenuLine adds the line at the end of the chain.
	 */
	public void EventDataClick(ItemDataNode dataNode, ImageView view, boolean quantityArticles) {

		if (!AcceptArticleClicks)
			return;

		// Unless _menuType is set, MenuOperations decides whether the pending amount of this
		// article still fits within the menu's quantity.
		if (!_menuType && !MenuOperations.CanAddArticle(dataNode, _currentAmount, _quantity)) {
			Toast.makeText(MenuActionAct.this, R.string.CannotAddDinnerType, Toast.LENGTH_LONG).show();
			return;
		}

		try {
			// A piece is asked for only when the article has pieces and none is preselected.
			if (dataNode.HasPieces && dataNode.PiecePreSelected == 0) {

				// Ask Piece first
				AskArticlePiece(dataNode);

			} else if (dataNode.PiecePreSelected > 0) {
				// A preselected piece skips the piece screen; the ticket text becomes the piece's
				// menu description, a slash and a space, then the first two descriptions, giving
				// for example X/ Y Z.
				dataNode.Piece = dataNode.PiecePreSelected;
				dataNode.TicketText = dataNode.DescriptionPieceMenu + "/ " + dataNode.Description1 + " " + dataNode.Description2;
				// Options are asked for only when auto-show is on and the article has child
				// options; descriptionType 1 shows the ticket text just built.
				if (dataNode.HasOptionsAutoShow && dataNode.ChildOptions.length > 0) {
					AskArticleOptionals(dataNode, ShowRegisterAct.MaxID, 1);
				} else if (dataNode.HasModifiersAutoShow) {
					AskArticleModifiers(dataNode);
				} else {
					if (dataNode.AskDinnerPass) {
						// _selectedItem holds the article until the course screen returns under
						// request 5.
						_selectedItem = new ItemDataNode();
						_selectedItem = dataNode;
						DoChangeCourse(true);
					} else {
						MakeAddMenuLine(dataNode, quantityArticles);
					}
				}
			} else {
				// Without a piece, the options screen gets the four descriptions joined together
				// (descriptionType 0).
				if (dataNode.HasOptionsAutoShow && dataNode.ChildOptions.length > 0) {
					AskArticleOptionals(dataNode, ShowRegisterAct.MaxID, 0);
				} else if (dataNode.HasModifiersAutoShow) {
					AskArticleModifiers(dataNode);
				} else {
					if (dataNode.AskDinnerPass) {
						_selectedItem = new ItemDataNode();
						_selectedItem = dataNode;
						DoChangeCourse(true);
					} else {
						MakeAddMenuLine(dataNode, quantityArticles);
					}
				}
			}
		} catch (Exception e) {
			// Any failure in the chain is logged and ends the screen with RESULT_FIRST_USER.
			AndroidOperations.AppendLog("EventDataClick:" + e.getMessage());
			setResult(RESULT_FIRST_USER);
			finish();
		}

	}

	/**
	 * Stores the article as pending and opens the piece screen with line id -1 and price -1; the
	 * result comes back under request 10.
	 */
	private void AskArticlePiece(ItemDataNode selectedItemEx) {
		Intent intent = new Intent(MenuActionAct.this, AskPiecesAct.class);
		_selectedItem = selectedItemEx;
		intent.putExtra("idLine", -1);
		intent.putExtra("article", selectedItemEx.Number);
		intent.putExtra("price", -1);
		intent.putExtra("tickettext", selectedItemEx.TicketText);
		intent.putExtra("frommenu", true);
		intent.putExtra("articleDescription", selectedItemEx.Description1 + " " + selectedItemEx.Description2 + " " + selectedItemEx.Description3 + " " + selectedItemEx.Description4);
		startActivityForResult(intent, 10);
	}

	/**
	 * Turns the pending article and the collected Parameters lists into a new menu line and
	 * appends it to LinesInMenu.
	 */
	private void MakeAddMenuLine(ItemDataNode dataNode, boolean quantityArticles) {
		FreezeSalesOrderLine newLine;
		LastArticleAdded = new Date();
		// The constructor gets the current list size and the pending amount; IdLine is then
		// overwritten below with the next global id.
		newLine = new FreezeSalesOrderLine(AndroidOperations.LinesInMenu.size(), dataNode, _currentAmount);

		if (Parameters.ModifiersArticle != null) {
			newLine.Modifiers = new FreezeSalesOrderLineModifier[Parameters.ModifiersArticle.size()];
		}

		newLine.NumMaxOptions = (byte) dataNode.NumMaxOptions;
		newLine.Description = dataNode.TicketText;
		newLine.Piece = dataNode.Piece;
		// ShowRegisterAct.MaxID is incremented first, so each line gets a fresh id: with MaxID at
		// 41 the new line gets 42.
		ShowRegisterAct.MaxID++;
		newLine.IdLine = ShowRegisterAct.MaxID;
		newLine.MenuPart = true;
		newLine.CourseNumber = dataNode.CourseNumber;

		if (Parameters.ModifiersArticle != null) {
			for (int i = 0; i < Parameters.ModifiersArticle.size(); i++) {

				// A modifier numbered -1 is free text; its description is also kept as the line's
				// TextFreeModifier, and the last such modifier wins.
				if (Parameters.ModifiersArticle.get(i).Modifier == -1) {
					newLine.TextFreeModifier = Parameters.ModifiersArticle.get(i).Description;
				}

				FreezeSalesOrderLineModifier modifier = new FreezeSalesOrderLineModifier();
				modifier.Description = Parameters.ModifiersArticle.get(i).Description;
				modifier.Modifier = Parameters.ModifiersArticle.get(i).Modifier;
				newLine.Modifiers[i] = modifier;
			}
		}

		if (Parameters.OptionsArticle != null) {
			newLine.Options = new FreezeSalesOrderLineOption[Parameters.OptionsArticle.size()];
			int i = 0;
			// The collected option objects themselves go into the line's array, so clearing the
			// list afterwards leaves that array intact.
			for (FreezeSalesOrderLineOption option : Parameters.OptionsArticle) {


				// When the article's price was changed, its options are set to price 0.
				if (dataNode.PriceChanged) {
					option.Price = 0;
				}



				// Options are renumbered by position.
				option.Number = i;
				newLine.Options[i] = option;

				i++;
			}
		}

		AndroidOperations.LinesInMenu.add(newLine);
		// Clearing the shared lists keeps this article's choices out of the next line.
		if (Parameters.OptionsArticle != null) {
			Parameters.OptionsArticle.clear();
		}

		if (Parameters.ModifiersArticle != null) {
			Parameters.ModifiersArticle.clear();
		}


		SetCurrentLine(newLine);
		// The new last row becomes the selection, so the line actions apply to it next.
		_regLines.setSelectedPosition(_regLines.getSize() - 1);
		_regLines.notifyDataSetChanged();
		_handler.postDelayed(_runnable, _waitMiliSeconds);
		_currentAmount = 1;
		// The amount label is hidden unless QtyArticleMode is on, and it is reset to 1x either
		// way.
		if (!Parameters.QtyArticleMode)
			_txtAmountArticle.setVisibility(View.GONE);
		_txtAmountArticle.setText("1x");


	}

	/**
	 * Edits the selected line's modifiers: it exposes the current ones through
	 * MenuOperations.CurrentModifiers, empties the shared list for the screen to fill, and expects
	 * the result under request 3.
	 */
	private void AskModifiers() {
		Intent intent = new Intent(MenuActionAct.this, ModifiersSelectAct.class);
		if (_menuLines.getItemAtPosition(_regLines.getPosition()) == null) {
			return;
		}
		FreezeSalesOrderLine editLine = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());
		// A stub holding only the article number is enough, because request 3 only checks that
		// _selectedItem is non-null.
		_selectedItem = new ItemDataNode();
		_selectedItem.Number = editLine.Article;
		MenuOperations.CurrentModifiers = editLine.Modifiers;
		intent.putExtra("idLine", editLine.IdLine);
		intent.putExtra("article", _selectedItem.Number);
		intent.putExtra("articlename", editLine.Description);
		intent.putExtra("position", _regLines.getPosition());
		intent.putExtra("fromMenu", true);
		if (Parameters.ModifiersArticle == null) {
			Parameters.ModifiersArticle = new ArrayList<FreezeSalesOrderLineModifier>();
		}
		Parameters.ModifiersArticle.clear();
		startActivityForResult(intent, 3);
	}

	/**
	 * Opens the modifier screen for a pending article with line id -1; a new collecting list is
	 * made each time, and the result comes back under request 8.
	 */
	private void AskArticleModifiers(ItemDataNode dataNode) {
		Intent intent = new Intent(MenuActionAct.this, ModifiersSelectAct.class);
		_selectedItem = new ItemDataNode();
		_selectedItem = dataNode;
		intent.putExtra("fromMenu", true);
		intent.putExtra("idLine", -1);
		intent.putExtra("article", _selectedItem.Number);
		intent.putExtra("articlename", _selectedItem.Description1 + " " + _selectedItem.Description2 + " " + _selectedItem.Description3 + " " + _selectedItem.Description4);
		intent.putExtra("fromMenu", true);
		Parameters.ModifiersArticle = new ArrayList<FreezeSalesOrderLineModifier>();
		startActivityForResult(intent, 8);
	}

	/**
	 * Picks the single-choice screen when the article allows exactly one option, otherwise the
	 * multi-choice screen; a fresh Parameters.OptionsArticle collects the picks, and the result
	 * comes back under request 9.
	 */
	private void AskArticleOptionals(ItemDataNode dataNode, int idLine, int descriptionType) {

		Intent intent;
		int numMaxOptions = AndroidOperations.GetNumMaxOptions(dataNode);

		if (numMaxOptions != 1) {
			intent = new Intent(MenuActionAct.this, MultiOptionalAct.class);
		} else {
			intent = new Intent(MenuActionAct.this, SingleOptionalAct.class);
		}
		_selectedItem = new ItemDataNode();
		_selectedItem = dataNode;
		intent.putExtra("idLine", idLine);
		intent.putExtra("article", _selectedItem.Number);
		intent.putExtra("price", dataNode.GetPriceTariff());
		intent.putExtra("piece", dataNode.Piece);
		intent.putExtra("numMaxOptions", numMaxOptions);
		intent.putExtra("frommenu", true);
		

		// descriptionType 0 sends the four descriptions joined by spaces; any other value sends
		// the ticket text set by the piece step.
		if (descriptionType == 0) {
			intent.putExtra("articleDescription", _selectedItem.Description1 + " " + _selectedItem.Description2 + " " + _selectedItem.Description3 + " " + _selectedItem.Description4);
		} else {
			intent.putExtra("articleDescription", _selectedItem.TicketText);
		}
		intent.putExtra("ingredientsdirect", 1);
		intent.putExtra("articlemenuparent", _article);
		Parameters.OptionsArticle = new ArrayList<FreezeSalesOrderLineOption>();
		startActivityForResult(intent, 9);

		

	}

	/**
	 * Edits the selected line's options; the article is looked up in Parameters.ItemMenu, and an
	 * article without child options only shows a message.
	 */
	private void AskOptionals() {
		if (_menuLines.getItemAtPosition(_regLines.getPosition()) == null) {
			return;
		}

		FreezeSalesOrderLine editLine = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());
		ItemDataNode dataNode = Parameters.ItemMenu.GetArticle(editLine.Article);


		if (dataNode.ChildOptions == null || dataNode.ChildOptions.length == 0) {
			_andOP.ShowMessage(this, getString(R.string.Options), getString(R.string.OptionsNoArticle));
			return;
		}
		// The line's maximum option count is refreshed from the article before the single or multi
		// screen is chosen.
		editLine.NumMaxOptions = AndroidOperations.GetNumMaxOptions(dataNode);
		Intent intent;
		if (editLine.NumMaxOptions != 1) {
			intent = new Intent(MenuActionAct.this, MultiOptionalAct.class);
		} else {
			intent = new Intent(MenuActionAct.this, SingleOptionalAct.class);
		}
		_selectedItem = new ItemDataNode();

		_selectedItem.Number = editLine.Article;
		_selectedItem.NumMaxOptions = editLine.NumMaxOptions;
		_selectedItem.Tar = dataNode.Tar;

		// The list position is sent as idLine so request 4 can index LinesInMenu with it.
		intent.putExtra("idLine", _regLines.getPosition());
		intent.putExtra("article", dataNode.Number);
		intent.putExtra("price", dataNode.GetPriceTariff());
		intent.putExtra("piece", dataNode.Piece);
		intent.putExtra("articleDescription", editLine.Description);
		intent.putExtra("numMaxOptions", editLine.NumMaxOptions);
		intent.putExtra("frommenu", true);
		if (Parameters.OptionsArticle == null) {
			Parameters.OptionsArticle = new ArrayList<FreezeSalesOrderLineOption>();
		}
		// The shared list is preloaded with the line's current options so the screen starts from
		// them.
		Parameters.OptionsArticle.clear();
		Parameters.OptionsArticle.addAll(Arrays.asList(editLine.Options));
		startActivityForResult(intent, 4);
	}

	/**
	 * Changes the course of the selected line through the course screen with isNew false; no
	 * selection or an exception shows the error message.
	 */
	public void ChangeCourse() {
		try {
			if (_menuLines.getItemAtPosition(_regLines.getPosition()) != null) {

				DoChangeCourse(false);

			} else {
				_andOP = new AndroidOperations(MenuActionAct.this);
				_andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
			}

		} catch (Exception ex) {
			_andOP = new AndroidOperations(MenuActionAct.this);
			_andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));

		}
	}

	/**
	 * isNew tells request 5 whether to add the pending article or update the selected line.
	 */
	private void DoChangeCourse(boolean isNew) {
		Intent intent = new Intent(MenuActionAct.this, SelectDinnerPassAct.class);
		intent.putExtra("isNew", isNew);
		startActivityForResult(intent, 5);
	}

	/**
	 * Header text is the formatted quantity, a space and the description, cut to its first 23
	 * characters when longer than 24: a 30-character text shows 23 characters, while a
	 * 24-character one stays whole.
	 */
	private void SetCurrentLine(FreezeSalesOrderLine editLine) {

		String textLine = Parameters.QuantityFormat.format(editLine.Quantity) + " " + editLine.Description;
		if (textLine != null && textLine.length() > 24) {
			textLine = textLine.substring(0, 23);
		}
		_txtCurrentLine.setText(textLine);
	}

}

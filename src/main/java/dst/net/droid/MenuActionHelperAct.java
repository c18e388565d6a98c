/*
 * Runs the screen where the contents of a menu order line are chosen and edited: a grid of the
 * menu's articles, filtered by diner, and a list of the lines already picked, held in
 * AndroidOperations.LinesInMenu. An article tap in EventDataClick may start a chain of sub-screens
 * (piece, options, modifiers), and each step resumes in onActivityResult until MakeAddMenuLine
 * appends the line. Selected lines can have their quantity, modifiers, options or course changed,
 * or be removed behind permission checks. Data crosses each round trip through _selectedItem and
 * the static Parameters.OptionsArticle and ModifiersArticle lists, which are seeded or reset
 * before a sub-screen starts and read and cleared when it returns. The screen closes with
 * RESULT_OK carrying "idline", with RESULT_CANCELED, or with RESULT_FIRST_USER passed back up from
 * a child.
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

public class MenuActionHelperAct extends Activity
{
	public static FreezeSalesOrderLineModifier[] CurrentModifiers;
	/**
	 * Number of the menu article; it is used to look up or fetch the menu's lines and is sent to
	 * the options screens as "articlemenuparent".
	 */
	private int _article;
	private String _articleName;
	/**
	 * Order line being edited (-1 when the extra is absent); it goes to StartMenuTransaction and
	 * is returned unchanged as "idline" on accept.
	 */
	private int _idLine;
	/**
	 * Quantity of the menu itself; it is shown in the header and given to the MenuOperations
	 * checks that limit what may be added or changed.
	 */
	private double _quantity;
	/**
	 * Stays -1 until ActivateDiner finds a diner that has a name and appears in the available
	 * list.
	 */
	private int _currentDiner;
	/**
	 * Line count taken when the screen opens; the cancel button compares against it to decide
	 * whether to ask about saving.
	 */
	private int _linesMenu;
	/**
	 * When true, the CanAddArticle and CanChangeAmountInsideMenu limits are skipped.
	 */
	private boolean _menuType;
	private ListView _menuLines;
	private Button btnArticles;
	private Button btnLines;
	private FrameLayout _frameLines;
	private FrameLayout _frameArticles;
	private LinearLayout dinerLayout;
	private Button btnPreviousDiner;
	private Button btnNextDiner;
	private ItemDataNode _selectedItem;
	private RegisterMenuLinesAdapter _regLines;
	private ImageMenuAdapter _menuAdapter;
	private Handler _handler;
	private Runnable _runnable;
	private Runnable _runnableEnableGrid;
	private TextView txtCurrentDiner;
	private TextView _txtAmountArticle;
	/**
	 * Amount used for the next article added; it goes back to 1 after each add and whenever the
	 * lines view is opened.
	 */
	private int _currentAmount =1;
	private TextView _txtCurrentLine;
	private int _waitMiliSeconds;
	private int _waitMiliSecondsToEnable;
	/**
	 * Time of the last added line, set in MakeAddMenuLine and possibly refreshed by _runnable.
	 */
	public Date LastArticleAdded;
	private WcfOperations _wcf;
	private AndroidOperations _andOP;

	/**
	 * Gate checked first in EventDataClick; it is cleared after several sub-screens return and set
	 * again by _runnableEnableGrid after _waitMiliSecondsToEnable, so a tap right after a dialog
	 * closes does not add an article.
	 */
	public boolean AcceptArticleClicks;
	/**
	 * Set only in AcceptMenu(), just before finishing with RESULT_OK.
	 */
	public boolean AcceptMenu;
	public int CurrentPosition;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menuhelperaction);

		TextView txtArticle;
		Bundle extras = getIntent().getExtras();
		this._wcf = new WcfOperations();
		// Missing extras fall back to article 0, idline -1, menuType false and quantity 1.
		_article = extras.getInt("article", 0);
		_articleName = extras.getString("articleName");
		_idLine = extras.getInt("idline", -1);
		_menuType = extras.getBoolean("menuType",false);
		_quantity = extras.getDouble("quantity",1);
		_currentDiner = -1;
		_andOP =new AndroidOperations(this);
		AcceptArticleClicks = true;
		_handler = new Handler();
		LastArticleAdded=new Date();
		_waitMiliSeconds = 300;
		_waitMiliSecondsToEnable = 400;
		AcceptMenu = false;

		// Posted 300 ms after each added line; LastArticleAdded is refreshed only when more than
		// 250 ms (300 - 50) have passed since it was last set and clicks are being accepted.
		_runnable = new Runnable()
		{
			@Override
			public void run()
			{
				long elapsed= (new Date().getTime()-LastArticleAdded.getTime());
				if(elapsed >_waitMiliSeconds-50 && AcceptArticleClicks )
				{
					LastArticleAdded = new Date();
				}
			}
		};

		// Posted by ActivateGridDelayed to reopen the article grid after a sub-screen returns.
		_runnableEnableGrid = new Runnable()
		{
			@Override
			public void run()
			{
				AcceptArticleClicks=true;
			}
		};

		txtArticle = findViewById(R.id.regtxtMenuArticleH);
		_txtCurrentLine = findViewById(R.id.regtxtCurrentMenuLineH);
		_txtAmountArticle = findViewById(R.id.regtxtMenuAmountArticleH);
		Button btnCancel = findViewById(R.id.regbtnMenuCancelH);
		Button btnEditQty = findViewById(R.id.menuActQtyH);
		Button btnRemove = findViewById(R.id.menuActDeleteH);
		Button btnModify = findViewById(R.id.menuActModH);
		Button btnOptionals = findViewById(R.id.menuActOptH);
		Button btnOk = findViewById(R.id.regbtnMenuOkH);

		// AcceptMenu only acts when at least one line exists, so with an empty list this button
		// does nothing.
		btnOk.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
				AcceptMenu();

			}
		});
		
		btnModify.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				// The adapter's remembered position must still hold a line; otherwise the user is
				// asked to select one.
				if (_menuLines.getItemAtPosition(_regLines.getPosition()) != null) 
				{
					AskModifiers();
				} 
				else 
				{
					Toast.makeText(MenuActionHelperAct.this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnOptionals.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
				if (_menuLines.getItemAtPosition(_regLines.getPosition()) != null) 
				{
					AskOptionals();
				} 
				else 
				{
					Toast.makeText(MenuActionHelperAct.this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
				}

			}
		});

		btnEditQty.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
				if (_menuLines.getItemAtPosition(_regLines.getPosition()) != null)
				{
					EditAmount((FreezeSalesOrderLine)_menuLines.getItemAtPosition(_regLines.getPosition()));
				} 
				else 
				{
					Toast.makeText(MenuActionHelperAct.this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
				}

			}
		});		
		
		btnRemove.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (_menuLines.getItemAtPosition(_regLines.getPosition()) != null)
				{

					AskRemoveLine();
				} 
				else 
				{
					Toast.makeText(MenuActionHelperAct.this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
				// Only the number of lines is compared, so edits that keep the count, such as a
				// quantity change, close without the save prompt.
				if(_linesMenu != _regLines.getCount())
				{
					Exit();
				}
				else
				{
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});

		_txtAmountArticle.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				// isArticle=false makes onActivityResult store the result in _currentAmount
				// instead of changing a line.
				Intent newIntent = new Intent(MenuActionHelperAct.this, AskQuantityAct.class);
				newIntent.putExtra("quantity", (double) _currentAmount);
				newIntent.putExtra("isArticle", false);
				startActivityForResult(newIntent, 0);
			}
		});	
		
		btnArticles = findViewById(R.id.regbtnMenuArticlesH);
		btnLines = findViewById(R.id.regbtnMenuLinesH);
		_menuLines =findViewById(R.id.menuLinesH);
		txtCurrentDiner = findViewById(R.id.menuHelperCurrentDiner);

		// Called before the adapter is built over AndroidOperations.LinesInMenu, so the list shows
		// the lines this call leaves there.
		AndroidOperations.StartMenuTransaction(_idLine);
		
		// The adapter works directly on LinesInMenu, so removing a line through it also removes it
		// from the shared list.
		_regLines = new RegisterMenuLinesAdapter(this,R.layout.registeritemdiner, AndroidOperations.LinesInMenu,true);
		_menuLines.setAdapter(_regLines);
		_linesMenu = _regLines.getCount();
		btnArticles.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
				SetArticles(true);
			}
		});
		
		btnLines.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
				// Leaving the article grid resets the pending amount so it cannot carry over to a
				// later add.
				_currentAmount  = 1;
				_txtAmountArticle.setText("1x");
				SetArticles(false);
			}
		});
		
		_frameLines = findViewById(R.id.regframeMenuLinesH);
		_frameArticles = findViewById(R.id.regframeMenuArticlesH);
		txtArticle.setText(_quantity +" "+_articleName);
		if(!Parameters.QtyArticleMode)
			_txtAmountArticle.setVisibility(View.GONE);
		
			dinerLayout = findViewById(R.id.menuLinearDinersH);
			// The previous and next diner buttons are the first two children of the diner layout,
			// so the layout's child order matters.
			btnPreviousDiner = (Button) dinerLayout.getChildAt(0);
			btnNextDiner = (Button) dinerLayout.getChildAt(1);
		
		// Offline, the menu articles come from the local catalogue; online, they come from the
		// GetMenuArticles callback, and the same setup then runs on the UI thread.
		if (Parameters.ModeOffline)
		{
			ItemDataNode[] x;
			try
			{
				
				// Parameters.ItemMenu is what AskOptionals searches; if building it throws
				// IOException, the error is only printed and the earlier ItemMenu stays.
				x = Parameters.ItemNormal.GetArticle(_article).MenuLines;
				Parameters.ItemMenu= new Item(Arrays.asList(x));
			} catch (IOException e) 
			{
				
				e.printStackTrace();
			}
			_menuAdapter =  new ImageMenuAdapter(true,this, Arrays.asList(Parameters.ItemNormal.GetArticle(_article).MenuLines));
			AndroidOperations.CurrentMenuAvailableDiners = _menuAdapter.GetAvailableDiners();
			SetButtonDinerEvents();
			// Starts at diner 1 and counts upward to the first diner that is available and has a
			// name.
			ActivateDiner(1,true);
			SetArticles(true);

			// When lines already exist, the screen opens on the lines view instead of the article
			// grid.
			if(AndroidOperations.LinesInMenu.size()>0)
				btnLines.performClick();
		}
		else
		{
			OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
				@Override
				public void CallbackOk(String result, Object obj) {

					// The response body is a JSON array that is parsed into a list of
					// ItemDataNode.
					Gson gson = new Gson();
					Type typeResultObject = new TypeToken<List<ItemDataNode>>(){}.getType();
					List<ItemDataNode> ret =  gson.fromJson(result, typeResultObject);

					AndroidOperations.getOptModInfo(ret);
					try
					{
						Parameters.ItemMenu= new Item(ret);
					} catch (IOException e)
					{
						e.printStackTrace();
					}
					_menuAdapter =  new ImageMenuAdapter(true,MenuActionHelperAct.this, ret);
					AndroidOperations.CurrentMenuAvailableDiners = _menuAdapter.GetAvailableDiners();

					// The callback may not run on the UI thread, so every view change is posted
					// through runOnUiThread.
					runOnUiThread(() -> {
						SetButtonDinerEvents();
						ActivateDiner(1,true);
						SetArticles(true);
						if(AndroidOperations.LinesInMenu.size()>0)
							btnLines.performClick();
					});
				}

				@Override
				public void CallbackFailure() {
					// If the menu articles cannot be fetched, the failure is logged and the screen
					// closes as cancelled.
					AndroidOperations.AppendLog ("MenuActionHelperAct:GetMenuArticles - DISCONNECT");
					setResult(RESULT_CANCELED);
					finish();

				}
			};
			_wcf.GetMenuArticles(_article,callback,this);
		}
	}
	
	/**
	 * Asks whether to keep the changed lines in a dialog that cannot be dismissed: Yes goes
	 * through AcceptMenu and No closes as cancelled.
	 */
	private  void Exit()
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					AcceptMenu();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_dialog_icon);
		builder.setMessage(R.string.MenuActionAskSave).setPositiveButton(R.string.Yes, dialogClickListener)
				.setNegativeButton(R.string.No, dialogClickListener).setCancelable(false).show();
	}
	
	/**
	 * Accepts only a non-empty menu; the caller gets the edited line id back in the result bundle.
	 */
	private void AcceptMenu()
	{
		if(AndroidOperations.LinesInMenu.size()>0)
		{
			AcceptMenu = true;
			Bundle b = new Bundle();
			b.putInt("idline", _idLine);
			Intent i = new Intent();
			i.putExtras(b);
			setResult(RESULT_OK, i);
			finish();
		}
	}
	
	/**
	 * Opens the quantity screen for the given line; a null line or any exception shows the same
	 * error message.
	 */
	public void EditAmount(FreezeSalesOrderLine _line) 
	{
		
		try 
		{
			if (_line != null) 
			{
				DoChangeQuantityActivity(_line);
			} 
			else 
			{
				_andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
			}
		}
		catch (Exception e) 
		{
			_andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
		}
	}	
	/**
	 * Shows exactly one of the two frames and disables the button for the frame already shown.
	 */
	private void SetArticles(boolean selected)
	{
		if(selected)
		{
			btnArticles.setEnabled(false);
			btnLines.setEnabled(true);
			_frameArticles.setVisibility(View.VISIBLE);
			_frameLines.setVisibility(View.INVISIBLE);
		}
		else
		{
			btnLines.setEnabled(false);
			btnArticles.setEnabled(true);
			_frameLines.setVisibility(View.VISIBLE);
			_frameArticles.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Previous searches downward from the current diner and next searches upward, so diners that
	 * are unavailable or have no name are skipped.
	 */
	private void SetButtonDinerEvents()
	{
		btnPreviousDiner.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
					ActivateDiner(_currentDiner-1,false);
			}
		});	
		
		btnNextDiner.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
				ActivateDiner(_currentDiner+1,true);
			}
		});
	}
	
	/**
	 * Searches from the given diner in one direction (upward true counts up, false counts down) for
	 * the first diner whose pass name is non-empty and which is in CurrentMenuAvailableDiners.
	 * ECDinnerPassNames is 1-based here, hence diner-1. If nothing matches before leaving
	 * 1..length, nothing changes. For example, with available diners [1,3] and all names set,
	 * ActivateDiner(2,true) lands on 3 and disables the next button.
	 */
	private void ActivateDiner(int diner, boolean upward)
	{

		while(diner>0 && diner<=Parameters.ECDinnerPassNames.length)
		{
			if(Parameters.ECDinnerPassNames[diner-1].length()>0&&AndroidOperations.CurrentMenuAvailableDiners.contains(diner))
			{
				_currentDiner = diner;
				// The grid adapter is reassigned after filtering so the grid shows only this
				// diner's articles.
				GridView gvMain = findViewById(R.id.gridviewMenuArticlesH);
				_menuAdapter.ApplyDinerfilter(_currentDiner);
				gvMain.setAdapter(_menuAdapter);
				txtCurrentDiner.setText(Parameters.ECDinnerPassNames[diner-1]);
				// The end buttons compare with the first and last entries of
				// CurrentMenuAvailableDiners, not with numeric limits.
				if (diner == AndroidOperations.CurrentMenuAvailableDiners.get(0))
					btnPreviousDiner.setEnabled(false);
				else
					btnPreviousDiner.setEnabled(true);
				if (diner == AndroidOperations.CurrentMenuAvailableDiners.get(AndroidOperations.CurrentMenuAvailableDiners.size()-1))
					btnNextDiner.setEnabled(false);
				else
					btnNextDiner.setEnabled(true);
				break;
			}
			else
			{
				if(upward)
					diner++;
				else
					diner--;
			}
		}
	}
	/**
	 * Request codes: 0 quantity, 3 modifiers of an existing line, 4 options of an existing line, 5
	 * course, 8 modifiers for a new article, 9 options for a new article, 10 piece, 1011
	 * permission check. A RESULT_FIRST_USER from any child closes this screen with the same code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == RESULT_FIRST_USER)
		{
			AndroidOperations.AppendLog ("BackToMain FROM:"+this.toString());
			setResult(RESULT_FIRST_USER);
			finish();
		}
		else
		{
			if(requestCode==0)
			{
				if(resultCode==RESULT_OK)
				{
					// isArticle tells whether the quantity is for the selected line (true) or for
					// the next article to add (false, also the default).
					boolean _isArticle=data.getBooleanExtra("isArticle", false); 
					int newQuant = data.getIntExtra("newQty", 1);
					if(_isArticle)
					{
						FreezeSalesOrderLine _line;
						int pos = _regLines.getPosition();
						_line =(FreezeSalesOrderLine)_menuLines.getItemAtPosition(pos);
						if(_menuType)
						{
							_line.Quantity=newQuant;
							SetCurrentLine(_line);
							_regLines.notifyDataSetChanged();
						}
						else
						{
							// Outside _menuType, the new quantity is applied only if
							// MenuOperations allows it for this menu quantity; otherwise the line
							// stays as it was.
							if(MenuOperations.CanChangeAmountInsideMenu(_line, newQuant, _quantity))
							{
								_line.Quantity=newQuant;
								SetCurrentLine(_line);
								_regLines.notifyDataSetChanged();
							}
							else
							{
								Toast.makeText(this, R.string.CannotAddDinnerType, Toast.LENGTH_LONG).show();
							}
						}
					}
					else
					{
						_currentAmount=newQuant;
						_txtAmountArticle.setText(_currentAmount+"x");
					}
				}
			}
			else
			{
				if(requestCode==3)
				{
					if (resultCode==RESULT_OK)
					{
						if(_selectedItem!=null)
						{
							Log.i("getView()", "UpdateModifiers_Start");
							// The chosen modifiers replace the line's array entirely, copied field
							// by field from ModifiersArticle, and the shared list is then emptied
							// for the next use.
							FreezeSalesOrderLine line=  AndroidOperations.LinesInMenu.get(_regLines.getPosition());
							line.Modifiers=new FreezeSalesOrderLineModifier[Parameters.ModifiersArticle.size()];
							FreezeSalesOrderLineModifier m;
							for(int i=0;i<Parameters.ModifiersArticle.size();i++)
							{
								m=new FreezeSalesOrderLineModifier();
								m.Modifier=Parameters.ModifiersArticle.get(i).Modifier;
								m.Description =Parameters.ModifiersArticle.get(i).Description;
								m.UseWithWithout=Parameters.ModifiersArticle.get(i).UseWithWithout;
								m.IsWith=Parameters.ModifiersArticle.get(i).IsWith;
								m.GroupId=Parameters.ModifiersArticle.get(i).GroupId;
								line.Modifiers[i]=m;
							}
							Parameters.ModifiersArticle.clear();
							_regLines.notifyDataSetChanged();
							_selectedItem=null;
							// Clicks stay blocked until ActivateGridDelayed re-enables them 400 ms
							// later.
							AcceptArticleClicks=false;
							ActivateGridDelayed();
						}
					}

				}
				else
				{
					if(requestCode==4)
					{
						if (resultCode==RESULT_OK)
						{
							// idLine here is the list position that AskOptionals sent, not the
							// line's IdLine.
							int linepos = data.getIntExtra("idLine",-1);
							String desc =data.getStringExtra("newDescription");
							FreezeSalesOrderLine line=  AndroidOperations.LinesInMenu.get(linepos);
							// UpdateOptions makes fresh option objects numbered from 0, which
							// become the line's new options array.
							ArrayList<FreezeSalesOrderLineOption> listOpt= UpdateOptions(linepos);
							line.Description=desc;
							line.Options = new FreezeSalesOrderLineOption[listOpt.size()];
							int cnt =0;
							for(FreezeSalesOrderLineOption  x:listOpt)
							{
								line.Options[cnt]=x;
								cnt++;
							}
							_regLines.notifyDataSetChanged();

						}
						// The options seeded from the line are dropped, whether the options screen
						// was accepted or cancelled, so no later line takes them.
						if(Parameters.OptionsArticle!=null)
							Parameters.OptionsArticle.clear();
						AcceptArticleClicks=false;
						ActivateGridDelayed();
						
					}

					else
					{
						if(requestCode == 5)
						{
							if(resultCode==RESULT_OK)
							{
								FreezeSalesOrderLine _line;
								// The new course goes onto the selected line; a missing extra
								// gives course 1.
								int dinner=data.getIntExtra("newCourse", 1);
								_line =(FreezeSalesOrderLine)_menuLines.getItemAtPosition(_regLines.getPosition());
								_line.CourseNumber=dinner;
							}
						}
						else
						{
							if(requestCode ==8)
							{
								if (resultCode==RESULT_OK)
								{
									if(_selectedItem!=null)
									{
										// This is the last step of the add chain: ModifiersArticle
										// holds what was picked, and both shared lists are set to
										// null afterwards so a later add without sub-screens
										// carries no modifiers or options.
										MakeAddMenuLine(_selectedItem, true);
										_selectedItem=null;
										Parameters.OptionsArticle=null;
										Parameters.ModifiersArticle=null;
										AcceptArticleClicks=false;
										ActivateGridDelayed();
									}
								}
								else
								{
									
									// On cancel, options gathered in an earlier step still produce
									// a line; an empty list, as left by an earlier add, does not.
									// ModifiersArticle was reset to an empty list by
									// AskArticleModifiers, so that line gets an empty modifier
									// array.
									AcceptArticleClicks=true;
									ActivateGridDelayed();
									if(Parameters.OptionsArticle!=null && !Parameters.OptionsArticle.isEmpty())
									{
										MakeAddMenuLine(_selectedItem, true);
									}
								}
							}
							else
							{	
								if(requestCode == 9)
								{
									
									// After an options screen, the new description becomes the
									// ticket text, and then either the modifiers screen opens or
									// the line is added straight away.
									if (resultCode==RESULT_OK && _selectedItem!=null)
									{
										String newDescription=data.getStringExtra("newDescription");
										_selectedItem.TicketText=newDescription;
										if(_selectedItem.HasModifiersAutoShow)
										{	
											AskArticleModifiers(_selectedItem);
										}
										else
											MakeAddMenuLine(_selectedItem, false);
									}
								}
								else
								{
									if(requestCode==10)
									{
										if(resultCode==RESULT_OK)
										{
											String newDescription=data.getStringExtra("newDescription");
											// The piece screen returns the ticket text and the
											// piece (-1 when absent); options and then modifiers
											// may still follow before the line is added.
											int piece=data.getIntExtra("piece", -1);
											_selectedItem.TicketText=newDescription;
											_selectedItem.Piece=piece;
											if(_selectedItem.HasOptionsAutoShow && _selectedItem.ChildOptions.length>0)
											{
												// Passes 1 as isFromPiece because this path follows
												// a piece choice.
												AskArticleOptionals(_selectedItem, ShowRegisterAct.MaxID, 1);
											}
											else
											{
												if(_selectedItem.HasModifiersAutoShow)
												{	
													AskArticleModifiers(_selectedItem);
												}
												else
												{
													MakeAddMenuLine(_selectedItem, true);
													_selectedItem=null;
													_regLines.notifyDataSetChanged();
												}
											}
										}
									}
									else
									{
										switch(requestCode){
											// result of a permission check
											case 1011: {
												if (resultCode == RESULT_OK) {
													AndroidOperations.PermissionResultCallBack.Ok();
												} else {
													AndroidOperations.PermissionResultCallBack.NotOk();
												}
												}
												break;

											default:
												// Any other request code just reopens the article
												// grid.
												AcceptArticleClicks=true;
												break;
										}

									}
								}
							}
						}
					}
				}
			}
		}		
	}
	/**
	 * Builds one option per entry in OptionsArticle, with IdLine set to the given position and
	 * Number set to the index; for example, two entries at position 3 give options (3,0) and
	 * (3,1).
	 */
	private ArrayList<FreezeSalesOrderLineOption> UpdateOptions(int position)
	{
		ArrayList<FreezeSalesOrderLineOption> opciones=new ArrayList<FreezeSalesOrderLineOption>();
		for (int i =0;i<Parameters.OptionsArticle.size();i++)
		{
			FreezeSalesOrderLineOption _opcion=new FreezeSalesOrderLineOption();
			_opcion.IdLine=position;
			_opcion.Number=i;
			_opcion.Article=Parameters.OptionsArticle.get(i).Article;
			_opcion.Description =Parameters.OptionsArticle.get(i).Description;
			_opcion.Price =Parameters.OptionsArticle.get(i).Price;
			opciones.add(_opcion);
		}
		return opciones;
	}
	/**
	 * Sends the current quantity and both printed flags to the quantity screen; the answer comes
	 * back as request 0.
	 */
	private void DoChangeQuantityActivity(FreezeSalesOrderLine _line) 
	{
		
		Intent newIntent = new Intent(this, AskQuantityAct.class);
		newIntent.putExtra("quantity", _line.Quantity);
		newIntent.putExtra("printed", _line.Printed);
		newIntent.putExtra("printedInKitchen", _line.PrintedInKitchen);
		startActivityForResult(newIntent, 0);
	}
	/**
	 * A line printed in the kitchen needs the PER_DELETE_LINE permission first, and
	 * CheckDeleteLinePrinted may then ask for a second one; any other line goes straight to the
	 * confirmation dialog.
	 */
	private void AskRemoveLine()
	{
		FreezeSalesOrderLine _line;
		// The position must be inside the adapter's count and must hold a line, or the user is
		// asked to select one.
		if (_regLines.getPosition() < _regLines.getCount() && _menuLines.getItemAtPosition(_regLines.getPosition()) != null) 
		{
			_line = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());
			if (_line.PrintedInKitchen) 
			{
				AndroidOperations.CheckPermission(this, new AndroidOperations.PermissionResult()
				{
					
					@Override
					public void Ok() 
					{						
						CheckDeleteLinePrinted(_line);
					}
					
					// When permission is refused, nothing happens and the line stays.
					@Override
					public void NotOk() 
					{
						
					}
				}, TypePermissions.PER_DELETE_LINE);
				
			} 
			else 
			{
				RemoveLineAction();
			}
		} 
		else 
		{
			Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * A line that has already been printed also needs PER_DELETE_LINE_AFTERTICKET before the
	 * confirmation dialog is shown.
	 */
	private void CheckDeleteLinePrinted(FreezeSalesOrderLine _line) 
	{
		if (_line.Printed) 
		{
			AndroidOperations.CheckPermission(this, new AndroidOperations.PermissionResult() 
			{

				@Override
				public void Ok() 
				{					
					RemoveLineAction();
				}

				@Override
				public void NotOk()
				{

				}
			}, TypePermissions.PER_DELETE_LINE_AFTERTICKET);
		} 
		else 
		{
			RemoveLineAction();			
		}
	}
	
	/**
	 * Removes only after Yes in a dialog that cannot be dismissed; No leaves the list unchanged.
	 */
	private void RemoveLineAction() 
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) 
				{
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
		builder.setMessage(R.string.ShowRegisterAskRemoveLine)
				.setPositiveButton(R.string.Yes, dialogClickListener).setNegativeButton(R.string.No, dialogClickListener)
				.setCancelable(false).show();

	}
	
	/**
	 * The line is read again at the current position when the removal is confirmed; if removal
	 * throws, the error is logged and the screen finishes with RESULT_FIRST_USER.
	 */
	private void RemoveLineActionStep2() 
	{
		if (_menuLines.getItemAtPosition(_regLines.getPosition()) != null) 
		{
			try 
			{
				
				FreezeSalesOrderLine line = (FreezeSalesOrderLine)_menuLines.getItemAtPosition(_regLines.getPosition());
				_regLines.remove(line);	
				_regLines.notifyDataSetChanged();
			}
			catch (Exception e) 
			{
				AndroidOperations.AppendLog("RemoveLineMenuActionStep2:" + e.getMessage());
				setResult(RESULT_FIRST_USER);
				finish();
			}
		}
	}
	
	/**
	 * Re-enables article clicks after a delay; the callers clear AcceptArticleClicks first, or
	 * already set it.
	 */
	public void ActivateGridDelayed()
	{
		_handler.postDelayed(_runnableEnableGrid, _waitMiliSecondsToEnable);
	}
	
	/**
	 * Handles a tap on an article. It is ignored while clicks are blocked, checked against the
	 * menu limits unless _menuType is set, and then sent into the piece, options or modifiers
	 * chain, or added straight away. Any exception logs and finishes with RESULT_FIRST_USER.
	 */
	public void EventDataClick(ItemDataNode data, ImageView selectedImage, boolean hasPlus)
	{
		if(!AcceptArticleClicks)
				return;
		if(!_menuType) 
		{
			if(!MenuOperations.CanAddArticle(data, _currentAmount, _quantity))
			{
				Toast.makeText(this, R.string.CannotAddDinnerType, Toast.LENGTH_LONG).show();
				return;
			}
		}
		try 
		{
			// An article that has pieces but no preselected piece always asks for the piece first,
			// and the chain continues from request 10.
			if (data.HasPieces && data.PiecePreSelected==0)
			{
				AskArticlePiece(data);
			}
			else
			{
				if(data.PiecePreSelected>0)
				{
					// A preselected piece is applied directly, and the ticket text is built as the
					// piece menu description followed by the article's descriptions.
					data.Piece=data.PiecePreSelected;
					data.TicketText=data.DescriptionPieceMenu+"/ "+data.Description1+" "+data.Description2;
					if (data.HasOptionsAutoShow && data.ChildOptions.length > 0)
					{
						AskArticleOptionals(data,ShowRegisterAct.MaxID,1);
					} 
					else 
					{
						if(data.HasModifiersAutoShow)
							AskArticleModifiers(data);
						else
							MakeAddMenuLine(data, hasPlus);
					}
				}
				else 
				{
					if (data.HasOptionsAutoShow && data.ChildOptions.length > 0)
					{
						AskArticleOptionals(data,ShowRegisterAct.MaxID,0);
					} 
					else 
					{
						if(data.HasModifiersAutoShow)
							AskArticleModifiers(data);
						else
							MakeAddMenuLine(data, hasPlus);
					}
				}
			}
			
		} 

		catch (Exception e) 
		{
			AndroidOperations.AppendLog("EventDataClick:" + e.getMessage());
			setResult(RESULT_FIRST_USER);
			finish();
		}
		
	}
	/**
	 * Keeps the article in _selectedItem so the request 10 result can continue the chain with it.
	 */
	private void AskArticlePiece(ItemDataNode data)
	{
		Intent newIntent = new Intent(this, AskPiecesAct.class);
		_selectedItem=data;
		newIntent.putExtra("idLine", -1);
		newIntent.putExtra("article", data.Number);
		newIntent.putExtra("price", -1);
		newIntent.putExtra("tickettext", data.TicketText);	
		newIntent.putExtra("frommenu", true);
		newIntent.putExtra("articleDescription",data.Description1+" "+data.Description2+" "+data.Description3+" "+ data.Description4);
		startActivityForResult(newIntent, 10);
	}
	
	/**
	 * Appends a new line built from the article and _currentAmount. Its IdLine is the next value
	 * of the shared ShowRegisterAct.MaxID counter. Pending modifiers and options are moved in, the
	 * shared lists are cleared, the new line is selected, and the pending amount goes back to 1.
	 */
	private void MakeAddMenuLine(ItemDataNode dataNode, boolean wasPieceSelection)
	{	
		LastArticleAdded=new Date();
		FreezeSalesOrderLine line =new FreezeSalesOrderLine(AndroidOperations.LinesInMenu.size(),dataNode,_currentAmount);
		if(Parameters.ModifiersArticle!=null)
			line.Modifiers=new FreezeSalesOrderLineModifier[Parameters.ModifiersArticle.size()];
		line.NumMaxOptions=dataNode.NumMaxOptions;
		line.Description=dataNode.TicketText;
		line.Piece=dataNode.Piece;
		ShowRegisterAct.MaxID++;	
		line.IdLine=ShowRegisterAct.MaxID;
		line.MenuPart=true;
		line.CourseNumber=dataNode.CourseNumber;
		if(Parameters.ModifiersArticle!=null)
		{
			for(int i=0;i<Parameters.ModifiersArticle.size();i++)
			{
				// A modifier numbered -1 also sets the line's TextFreeModifier from its
				// description.
				if(Parameters.ModifiersArticle.get(i).Modifier==-1)
				{
					line.TextFreeModifier=Parameters.ModifiersArticle.get(i).Description;
				}
			    FreezeSalesOrderLineModifier modifier=new FreezeSalesOrderLineModifier();
				modifier.Description =Parameters.ModifiersArticle.get(i).Description;
				modifier.Modifier=Parameters.ModifiersArticle.get(i).Modifier;
				line.Modifiers[i]=modifier;
			}			
		}	
		if(Parameters.OptionsArticle!=null)
		{
			int cnt=0;
			line.Options=new FreezeSalesOrderLineOption[Parameters.OptionsArticle.size()];
			// The option objects from the shared list go into the line's array as they are,
			// renumbered from 0 and given price 0 when the article's price was changed.
			for(FreezeSalesOrderLineOption x:Parameters.OptionsArticle)
			{
				if(dataNode.PriceChanged)
					x.Price =0;
				x.Number=cnt;
				line.Options[cnt]=x;
				cnt++;
			}
		}
		AndroidOperations.LinesInMenu.add(line);
		// Clearing the lists after the line is built does not empty the line's arrays, which were
		// filled before.
		if(Parameters.OptionsArticle!=null)
			Parameters.OptionsArticle.clear();
		if(Parameters.ModifiersArticle!=null)
			Parameters.ModifiersArticle.clear();
		SetCurrentLine(line);		
		// Selects the new last row, so the edit buttons then act on the line just added.
		_regLines.setSelectedPosition(_regLines.getSize()-1);
		_regLines.notifyDataSetChanged();
		_handler.postDelayed(_runnable, _waitMiliSeconds);
		_currentAmount = 1;
		_txtAmountArticle.setText("1x");
	}


  
	/**
	 * Opens the modifiers screen for the selected line. The mandatory count comes from
	 * Parameters.ItemNormal, and the current modifiers are sent as parallel number and description
	 * lists. ModifiersArticle is reset to an empty list, and the request 3 result copies it back
	 * onto the line.
	 */
	private void AskModifiers()
	{
		Intent newIntent = new Intent(this, ModifiersSelectAct.class);
		FreezeSalesOrderLine line;
		if (_menuLines.getItemAtPosition(_regLines.getPosition()) == null)
			return;
		line=(FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());
		ItemDataNode data = Parameters.ItemNormal.GetArticle(line.Article);
		_selectedItem=new ItemDataNode();
		_selectedItem.Number=line.Article;
		// Shares the line's current modifiers through MenuOperations.CurrentModifiers while the
		// modifiers screen is open.
		MenuOperations.CurrentModifiers= line.Modifiers;
		newIntent.putExtra("idLine",line.IdLine);
		newIntent.putExtra("article", _selectedItem.Number);
		newIntent.putExtra("articlename", line.Description);
		newIntent.putExtra("mandatoryModifiers", data.NumMandatoryModifiers);
		newIntent.putExtra("position",_regLines.getPosition());
		newIntent.putExtra("fromMenu",true);
		ArrayList<Integer> modifiersLine=new ArrayList<Integer>();
		ArrayList<String> modifiersDescLine=new ArrayList<String>();
		for (FreezeSalesOrderLineModifier mod : line.Modifiers)
		{
			modifiersLine.add(mod.Modifier);
			modifiersDescLine.add(mod.Description);
		}
		newIntent.putExtra("lineModifiersNumber", modifiersLine);
		newIntent.putExtra("lineModifiersDesc",modifiersDescLine);
		Parameters.ModifiersArticle=new ArrayList<FreezeSalesOrderLineModifier>();
		startActivityForResult(newIntent, 3);
	}	
	
	/**
	 * Starts modifier selection for an article not yet added: idLine -1 marks a new line, and the
	 * request 8 result finishes the add with ModifiersArticle.
	 */
	private void AskArticleModifiers(ItemDataNode dataNode)
	{
		Intent newIntent = new Intent(this, ModifiersSelectAct.class);
		_selectedItem=new ItemDataNode();
		_selectedItem=dataNode;
		newIntent.putExtra("fromMenu", true);
		newIntent.putExtra("idLine",-1);
		newIntent.putExtra("article", _selectedItem.Number);
		newIntent.putExtra("articlename", _selectedItem.Description1+" "+_selectedItem.Description2+" "+_selectedItem.Description3+" "+_selectedItem.Description4);
		Parameters.ModifiersArticle=new ArrayList<FreezeSalesOrderLineModifier>();
		startActivityForResult(newIntent, 8);	
	}
	
	/**
	 * Opens the single or multiple options screen for the selected line, looking the article up in
	 * Parameters.ItemMenu. If the article has no options, a message is shown instead.
	 */
	private void AskOptionals()
	{
		Intent newIntent;
		FreezeSalesOrderLine line;
		if (_menuLines.getItemAtPosition(_regLines.getPosition()) == null)
			return;
		line=(FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());
		ItemDataNode data = Parameters.ItemMenu.GetArticle(line.Article);

		if (data.ChildOptions != null && data.ChildOptions.length != 0) 
		{
			int max =AndroidOperations.GetNumMaxOptions(data);
			// Exactly one allowed option uses the single options screen; any other maximum uses
			// the multiple options screen.
			if(max!=1)
				newIntent = new Intent(this, MultiOptionalAct.class);
			else
				newIntent = new Intent(this, SingleOptionalAct.class);
			_selectedItem = new ItemDataNode();
			_selectedItem.Number = line.Article;
			newIntent.putExtra("idLine",_regLines.getPosition());
			newIntent.putExtra("article", _selectedItem.Number);
			newIntent.putExtra("price", data.GetPriceTariff());
			newIntent.putExtra("piece", data.Piece);
			newIntent.putExtra("articleDescription",line.Description);
			newIntent.putExtra("frommenu", true);
			newIntent.putExtra("numMaxOptions",max);
			if(Parameters.OptionsArticle==null)
				Parameters.OptionsArticle=new ArrayList<FreezeSalesOrderLineOption>();
			// OptionsArticle is seeded with the line's current options so the screen starts from
			// them; request 4 then replaces the line's options.
			Parameters.OptionsArticle.clear();
			ArrayList<FreezeSalesOrderLineOption> LinesOptions=new ArrayList<FreezeSalesOrderLineOption>(Arrays.asList(line.Options));
			Parameters.OptionsArticle.addAll(LinesOptions);
			startActivityForResult(newIntent, 4);
		} 
		else 
		{
			_andOP.ShowMessage(this, getString(R.string.Options), getString(R.string.OptionsNoArticle));
		}
	}	
	
	
	/**
	 * Starts option selection for an article not yet added. idLine is the current
	 * ShowRegisterAct.MaxID, before MakeAddMenuLine increments it. OptionsArticle starts empty and
	 * request 9 continues the chain.
	 */
	private void AskArticleOptionals(ItemDataNode dataNode, int idLine,int isFromPiece) 
	{

		Intent newIntent;
		int max =AndroidOperations.GetNumMaxOptions(dataNode);
		if(max!=1)
			newIntent = new Intent(this, MultiOptionalAct.class);
		else
			newIntent = new Intent(this, SingleOptionalAct.class);
		_selectedItem = new ItemDataNode();
		_selectedItem = dataNode;
		newIntent.putExtra("idLine", idLine);
		newIntent.putExtra("article", _selectedItem.Number);
		newIntent.putExtra("price", _selectedItem.GetPriceTariff());
		newIntent.putExtra("piece", dataNode.Piece);
		newIntent.putExtra("articlemenuparent", _article);
		newIntent.putExtra("articleDescription",  _selectedItem.TicketText);
		newIntent.putExtra("ingredientsdirect",1);
		newIntent.putExtra("frommenu", true);
		newIntent.putExtra("numMaxOptions",max);
		Parameters.OptionsArticle=new ArrayList<FreezeSalesOrderLineOption>();

		startActivityForResult(newIntent, 9);


	}
	


	
	/**
	 * Shows the error message when no line is selected or when anything throws; otherwise the
	 * course screen opens.
	 */
	public void ChangeCourse()
	{
		try
		{
			if (_menuLines.getItemAtPosition(_regLines.getPosition()) == null)
				_andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
			else
				DoChangeCourse();
		}
		catch(Exception e)
		{
			_andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
		}
		
	}

	/**
	 * isNew=false marks an existing line; the chosen course comes back as request 5.
	 */
	private void DoChangeCourse()
	{
		Intent newIntent = new Intent(this, SelectDinnerPassAct.class);
		newIntent.putExtra("isNew", false);
		startActivityForResult(newIntent, 5);
	}
	/**
	 * Shows the quantity and description in the header, cut to 23 characters when longer than 24,
	 * so a 30-character text shows only its first 23 characters.
	 */
	private void SetCurrentLine(FreezeSalesOrderLine line)
	{
		String newName =Parameters.QuantityFormat.format(line.Quantity)+" "+line.Description;
		if(newName!=null && newName.length()>24)
			newName=newName.substring(0,23);
		_txtCurrentLine.setText(newName);
	}	
}

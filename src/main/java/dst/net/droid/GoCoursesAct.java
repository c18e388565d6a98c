/*
 * Screen for choosing which course of the current order to release. onCreate collects the distinct
 * course numbers from the shared order lines, then labels eight buttons from the configured course
 * names and hides any button whose name is blank or whose course has no lines. Tapping a course
 * updates the shared current course, stepping back one course if the cancel box is checked. It
 * then sends the order, and only if that reply is accepted does it send the course change. Every
 * outcome finishes the activity: OK on success, CANCELED on the cancel button or a failed course
 * call, and FIRST_USER on load, send or serial failures.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.gson.Gson;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.GenericResultInt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoCoursesAct extends Activity 
{
	/**
	 * Buttons for courses 1 to 8; GetButton maps a course number to its button.
	 */
	private Button course1, course2, course3, course4, course5, course6, course7, course8;
	
	private WcfOperations _wcf;
	/**
	 * Blocks repeat taps once a course is chosen; it is never cleared, because every callback path
	 * finishes the activity.
	 */
	private boolean _pressed;
	private CheckBox _chkCancel;
	/**
	 * Distinct course numbers used by the order lines, sorted ascending; GetPreviousDiner relies
	 * on this order.
	 */
	private List<Integer> _currentDiners;
	
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.gocourses);
    
    _pressed = false;
    _wcf = new WcfOperations();
    
    
    // collect the distinct course numbers present in the order lines
    try
    {
      _currentDiners = new ArrayList<Integer>();
      for (int i = 0; i < AndroidOperations.OrderData.SaleLines.size(); i++)
      {
        FreezeSalesOrderLine fl = AndroidOperations.OrderData.SaleLines.get(i);
        if (!_currentDiners.contains(fl.CourseNumber))
          _currentDiners.add(fl.CourseNumber);
      }
      // Sorting puts lines in courses 3, 1 and 3 into the list [1, 3].
      Collections.sort(_currentDiners);
    }
    catch (Exception e)
    {
      // Any failure reading the order lines returns RESULT_FIRST_USER.
      setResult(RESULT_FIRST_USER);
      finish();
    }
    
    course1 = this.findViewById(R.id.btngcDin1);
    course2 = this.findViewById(R.id.btngcDin2);
    course3 = this.findViewById(R.id.btngcDin3);
    course4 = this.findViewById(R.id.btngcDin4);
    course5 = this.findViewById(R.id.btngcDin5);
    course6 = this.findViewById(R.id.btngcDin6);
    course7 = this.findViewById(R.id.btngcDin7);
    course8 = this.findViewById(R.id.btngcDin8);
     
    _chkCancel = this.findViewById(R.id.gcChkCancelCourse);
    
    setCourseNames();
    
    Button btngcCancel = this.findViewById(R.id.btngcCancel);
    btngcCancel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) 
      {
        // cancels request - current course remains unchanged
        setResult(RESULT_CANCELED);
        finish();
      }
    });
  } 
  
  private void setCourseNames()
  {
    course1.setText(Parameters.ECDinnerPassNames[0]);
    course2.setText(Parameters.ECDinnerPassNames[1]);
    course3.setText(Parameters.ECDinnerPassNames[2]);
    course4.setText(Parameters.ECDinnerPassNames[3]);
    course5.setText(Parameters.ECDinnerPassNames[4]);
    course6.setText(Parameters.ECDinnerPassNames[5]);
    course7.setText(Parameters.ECDinnerPassNames[6]);
    course8.setText(Parameters.ECDinnerPassNames[7]);
    
    // Hiding by blank name comes first; the loop below can hide more buttons but never shows one
    // again, so a button stays visible only if its name is non-blank and its course is in use.
    if (Parameters.ECDinnerPassNames[0].trim().length() == 0)
    	course1.setVisibility(View.INVISIBLE);
    if (Parameters.ECDinnerPassNames[1].trim().length() == 0)
    	course2.setVisibility(View.INVISIBLE);
    if (Parameters.ECDinnerPassNames[2].trim().length() == 0)
    	course3.setVisibility(View.INVISIBLE);
    if (Parameters.ECDinnerPassNames[3].trim().length() == 0)
    	course4.setVisibility(View.INVISIBLE);
    if (Parameters.ECDinnerPassNames[4].trim().length() == 0)
    	course5.setVisibility(View.INVISIBLE);
    if (Parameters.ECDinnerPassNames[5].trim().length() == 0)
    	course6.setVisibility(View.INVISIBLE);
    if (Parameters.ECDinnerPassNames[6].trim().length() == 0)
    	course7.setVisibility(View.INVISIBLE);
    if (Parameters.ECDinnerPassNames[7].trim().length() == 0)
    	course8.setVisibility(View.INVISIBLE);
    
    Resources res = this.getResources();
    for (int i=1; i<9; i++)
    {
      Button b = GetButton(i);
      if (b != null)
      {
	      // hide the course if no order line uses it
	      if (!_currentDiners.contains(i))
	        b.setVisibility(View.INVISIBLE);
	    
	      // otherwise if course is already released, then draw thumbs up
	      else 
	      {
	        // Courses up to and including the current one count as released. With current course
	        // 3, buttons 1 to 3 get the icon and the rest have theirs cleared.
	        if (AndroidOperations.CurrentTableDiner >= i) 
	          b.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.gocourseok), null, null, null);
	        else 
	          b.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	      }
      }
    }

    // course buttons
    course1.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) 
      {
        SetCourse(1);
      }
    });

    course2.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        SetCourse(2);
      }
    });

    course3.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) 
      {
        SetCourse(3);
      }
    });

    course4.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) 
      {
        SetCourse(4);
      }
    });

    course5.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) 
      {
        SetCourse(5);
      }
    });

    course6.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) 
      {
        SetCourse(6);
      }
    });

    course7.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) 
      {
        SetCourse(7);
      }
    });

    course8.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) 
      {
        SetCourse(8);
      }
    });
  }
  
  private Button GetButton(int idx)
  {
    // Numbers outside 1 to 8 give null, which the caller skips.
    switch (idx)
    {
    case 1: return course1;
    case 2: return course2;
    case 3: return course3;
    case 4: return course4;
    case 5: return course5;
    case 6: return course6;
    case 7: return course7;
    case 8: return course8;
    default: return null;
    }
  }
  
  private void SetCourse(final int number)
  {
    // Ignores taps after the first while the send is still in flight.
    if (_pressed)
      return;
    
    // setta la current diner
    AndroidOperations.CurrentTableDiner = number;

    _pressed = true;
    final boolean cancelMode = _chkCancel.isChecked();

    // se chk cancel è selezionato, diminusco la current diner rispetto a quella
    // previous
    if (cancelMode)
      AndroidOperations.CurrentTableDiner = GetPreviousDiner(number);

    // send the order first, then set the current course
    OkHttpStuff.CallbackResult sendCallback = new OkHttpStuff.CallbackResult()
    {
      @Override
      public void CallbackOk(String result, Object state)
      {
      	GenericResultInt reply = new Gson().fromJson(result, GenericResultInt.class);
        // Either a failed serial check or a value of -1 marks the serial as bad and skips the
        // course call entirely.
        if (!reply.SerialIdOk || reply.Value == -1)
        { 
          Parameters.SerialOk = false;
          GoCoursesAct.this.setResult(Activity.RESULT_FIRST_USER);
        	GoCoursesAct.this.finish();
        }
        else
        {
          // esegue l'attuale _currentDiner (o ANNULLA _currentDiner)
          OkHttpStuff.CallbackResult courseCallback = new OkHttpStuff.CallbackResult()
          {
            @Override
            public void CallbackOk(String result, Object state)
            {
              GoCoursesAct.this.setResult(Activity.RESULT_OK);
              GoCoursesAct.this.finish();
            }
            @Override
            public void CallbackFailure()  
            {
              AndroidOperations.AppendLog("GoCoursesAct:SetCurrentDinner - DISCONNECT");
              GoCoursesAct.this.setResult(Activity.RESULT_CANCELED);
        	    GoCoursesAct.this.finish();
            }
          };

          // The course change is sent only after the order send succeeds, and that call is made on
          // the UI thread.
          runOnUiThread(() -> _wcf.SetCurrentDiner(number, cancelMode, courseCallback, GoCoursesAct.this));
        }
      }

      @Override
      public void CallbackFailure() 
      {
        // A failed send ends with FIRST_USER, the same code as a rejected reply. The current
        // course set above is left as it is.
        AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
  	    GoCoursesAct.this.setResult(Activity.RESULT_FIRST_USER);
  	    GoCoursesAct.this.finish();
      }
    };

    // Starts the chain by sending the order with its ApplyOfficialTip setting; the course change
    // runs from inside sendCallback.
    _wcf.wcf_MakeSend(false, true, AndroidOperations.OrderData.ApplyOfficialTip, sendCallback, GoCoursesAct.this);
  }

  private int GetPreviousDiner(int current)
  {
    // _currentDiners is in numeric order: for lines in courses 2, 1, 3, the previous of 3 is 2 and
    // the previous of 1 is 1. Throws if the list is empty.
    int idx = _currentDiners.indexOf(current);
    // A course not found in the list gives -1, which also falls through to the first (lowest)
    // course.
    if (idx > 0)
      return _currentDiners.get(idx - 1);
    else
      return _currentDiners.get(0);
  }
}

/*
 * Form for creating a party at the map position passed in the intent extras x and y. The start and
 * end times are held as separate year, month, day, hour and minute fields. The date and time
 * picker dialogs write those fields, and updateDisplay turns them into StartDate and EndDate and
 * shows them in four text views that open the dialogs when tapped. The options menu picks a
 * picture from the gallery or the camera and uploads it on a background thread, reporting the
 * result in a toast. The create button sends the name, note, position and both dates through
 * AppHelper and closes the screen.
 */
package brasavik.partyfinder.gui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import brasavik.partyfinder.HttpPoster;
import brasavik.partyfinder.R;
import brasavik.partyfinder.dal.AppHelper;
import brasavik.partyfinder.dal.Common;

public class CreateParty extends Activity {
    /**
     * Request codes matched in onActivityResult to tell a camera shot from a gallery pick.
     */
    private static final int CAPTURE_PICTURE = 11;
    private static final int SELECT_PICTURE = 10;
    
    private TextView dstext;
    private TextView detext;
    private TextView tstext;
    private TextView tetext;
    /**
     * Months are zero-based, as Calendar and DatePicker give them.
     */
    private int sYear;
    private int sMonth;
    private int sDay;
    private int sHour;
    private int sMinute;
    private int eYear;
    private int eMonth;
    private int eDay;
    private int eHour;
    private int eMinute;

    private Date StartDate;
    private Date EndDate;

    /**
     * Dates are shown as short weekday, month and day; times in 24-hour form, e.g. 9:05 pm as
     * "21:05".
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;

    /**
     * Ids for the managed dialogs, switched on in onCreateDialog and onPrepareDialog.
     */
    static final int START_TIME_DIALOG_ID = 0;
    static final int START_DATE_DIALOG_ID = 1;
    static final int END_TIME_DIALOG_ID = 2;
    static final int END_DATE_DIALOG_ID = 3;

	public CreateParty() {
		dateFormat = new SimpleDateFormat("EEE MMM dd");
		timeFormat = new SimpleDateFormat("HH:mm");
	}

	public boolean onCreateOptionsMenu(Menu menu) {
	    android.view.MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.layout.cpartymenu, menu);
	    return true;
	}
	
    /**
     * Each picker listener stores its values in the start or end fields and rebuilds both dates,
     * so the text views and the dates sent on create stay in step.
     */
    private DatePickerDialog.OnDateSetListener sDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
                sYear = year;
                sMonth = monthOfYear;
                sDay = dayOfMonth;
                updateDisplay();
            }
    };
    private TimePickerDialog.OnTimeSetListener sTimeSetListener = 
		new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			    sHour = hourOfDay;
			    sMinute = minute;
				updateDisplay();
			}
		};

    private DatePickerDialog.OnDateSetListener eDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
                eYear = year;
                eMonth = monthOfYear;
                eDay = dayOfMonth;
                updateDisplay();
            }
    };
    private TimePickerDialog.OnTimeSetListener eTimeSetListener = 
		new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			    eHour = hourOfDay;
			    eMinute = minute;
				updateDisplay();
			}
		};



    private View.OnClickListener clickList = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			// Each text view opens the picker for the value it displays.
			case R.id.sdparty:
				showDialog(START_DATE_DIALOG_ID);
				break;
			case R.id.stparty:
				showDialog(START_TIME_DIALOG_ID);
				break;
			case R.id.edparty:
				showDialog(END_DATE_DIALOG_ID);
				break;
			case R.id.etparty:
				showDialog(END_TIME_DIALOG_ID);
				break;
			}
		}
    };


	/**
	 * Called once per id; Android keeps the dialog, so later openings go through onPrepareDialog
	 * instead.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
	    switch (id) {
	    case START_TIME_DIALOG_ID:
	    	// false selects the 12-hour picker, although the text view shows 24-hour time.
	    	d = new TimePickerDialog(this,
	    		sTimeSetListener, sHour, sMinute, false);
	        break;
	    case END_TIME_DIALOG_ID:
	    	d = new TimePickerDialog(this,
	    		eTimeSetListener, eHour, eMinute, false);
	        break;
	    case START_DATE_DIALOG_ID:
	        d = new DatePickerDialog(this, 
	            sDateSetListener, 
	            sYear, sMonth, sDay);
	        break;
	    case END_DATE_DIALOG_ID:
	        d = new DatePickerDialog(this, 
	            eDateSetListener, 
	            eYear, eMonth, eDay);
	        break;
	    }
		return d;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    switch (id) {
	    case START_TIME_DIALOG_ID:
	    	((TimePickerDialog) dialog).updateTime(sHour, sMinute);
	        break;
	    case END_TIME_DIALOG_ID:
	    	((TimePickerDialog) dialog).updateTime(eHour, eMinute);
	        break;
	    case START_DATE_DIALOG_ID:
	        ((DatePickerDialog) dialog).updateDate(sYear, sMonth, sDay);
	        break;
	    case END_DATE_DIALOG_ID:
	        ((DatePickerDialog) dialog).updateDate(eYear, eMonth, eDay);
	        break;
	    }
	}


	private void updateDisplay() {
		// The Date constructor takes the year minus 1900 and a zero-based month, matching the
		// stored fields, and reads them in the device's time zone.
		StartDate = new Date(sYear-1900, sMonth, sDay, sHour, sMinute);
		EndDate = new Date(eYear-1900, eMonth, eDay, eHour, eMinute);
	    dstext.setText(dateFormat.format(StartDate));
	    detext.setText(dateFormat.format(EndDate));
	    tstext.setText(timeFormat.format(StartDate));
	    tetext.setText(timeFormat.format(EndDate));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown items return false so the framework can handle them.
		boolean handled = false;
	    switch (item.getItemId()) {
	    case R.id.fromfile:
	    	{
	    		Intent intent = new Intent();
	    		intent.setType("image/*");
	    		intent.setAction(Intent.ACTION_PICK);
	    		startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
	    	}
	        handled = true;
	        break;
	    case R.id.fromcamera:
	    	{
	    		Intent up = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    		// The camera writes to a fixed file, profile.jpg in external storage, which
	    		// onActivityResult reads back from the same path.
	    		up.putExtra(MediaStore.EXTRA_OUTPUT,
	    		         Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
	    		                      "profile.jpg")));
						 startActivityForResult(up,CAPTURE_PICTURE);
	    	}
	        handled = true;
	        break;
	    case R.id.quit:
	    	finish();
	        handled = true;
	        break;
	    }
		return handled;		
	}
	public String getPath(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    // Looks up the file path the media store records for the picked image.
	    Cursor cursor = managedQuery(uri, projection, null, null, null);
	    int column_index = cursor
	            .getColumnIndex(MediaStore.Images.Media.DATA);
	    // Content that has no file path, such as another app's, gives null
	    if (column_index < 0 || !cursor.moveToFirst())
	        return null;
	    return cursor.getString(column_index);
	}

	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Cancelled picks and captures do nothing.
	        if (resultCode == RESULT_OK) {
	            if (requestCode == SELECT_PICTURE) {
	                Uri u = data.getData();
	                Log.i("IntentResult",u.toString());
	                String path = this.getPath(u);
	                // A null path becomes a file that does not exist, so no upload starts.
	                File f = new File(path == null ? "" : path);
	                if(f.exists())
	                		UploadFile(f);
	            }
	            if (requestCode == CAPTURE_PICTURE) {
	            		File f = new File(Environment.getExternalStorageDirectory(),"profile.jpg");
	            		if(f.exists())
	            			UploadFile(f);	            	
	            }
	        }
	    }

	private void UploadFile(final File f) {
		Toast.makeText(this, "Uploading file...", Toast.LENGTH_LONG).show();
		// The network post runs off the main thread; the result toast is posted back with
		// runOnUiThread, as views must be touched on the UI thread.
		new Thread() {
			public void run() {
				// postFile reports success as a boolean; the current user's id goes in the query
				// string.
				final boolean ok = HttpPoster.postFile("http://server.example/PartyPic.aspx?id=" + Common.CurrentUserId, f);
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(CreateParty.this, (ok) ? "File uploaded" : "Fileupload failed!", Toast.LENGTH_LONG).show();
					}
				});
			}
		}.start();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.createparty);

		// The starting intent must carry extras; a missing x or y reads as 0.0.
		final double x = getIntent().getExtras().getDouble("x");
		final double y = getIntent().getExtras().getDouble("y");

		Button b = findViewById(R.id.create);
		final EditText ename = findViewById(R.id.epartyname);
		final EditText enote = findViewById(R.id.epartynote);

		// Default: starts now, ends ten hours later
		Calendar c = Calendar.getInstance();
		sYear = c.get(Calendar.YEAR);
		sMonth = c.get(Calendar.MONTH);
		sDay = c.get(Calendar.DAY_OF_MONTH);
		sHour = c.get(Calendar.HOUR_OF_DAY);
		sMinute = c.get(Calendar.MINUTE);

		// Calendar.add carries into the day, month and year, so a start of 20:30 gives an end of
		// 06:30 the next day.
		c.add(Calendar.HOUR_OF_DAY, 10);
		
		eYear = c.get(Calendar.YEAR);
		eMonth = c.get(Calendar.MONTH);
		eDay = c.get(Calendar.DAY_OF_MONTH);
		eHour = c.get(Calendar.HOUR_OF_DAY);
		eMinute = c.get(Calendar.MINUTE);

		
		dstext = findViewById(R.id.sdparty);
		detext = findViewById(R.id.edparty);
		tstext = findViewById(R.id.stparty);
		tetext = findViewById(R.id.etparty);
		
		dstext.setOnClickListener(clickList);
		detext.setOnClickListener(clickList);
		tstext.setOnClickListener(clickList);
		tetext.setOnClickListener(clickList);

		// Builds StartDate and EndDate from the defaults, so the create button has dates even if
		// no picker is opened.
		updateDisplay();
		
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppHelper.createParty(Common.CurrentUserId, x, y, ename.getText().toString(), enote.getText().toString(), StartDate, EndDate);
				// Closes at once without waiting for the server's reply.
				finish();
			}
		});
    }
}

/*
 * Lets the user pick a hotel floor and room, then either opens the ticket screen or asks the
 * server to start a sale on that room. onCreate reads the order extras and calls LoadFloorRoom.
 * LoadFloorRoom fetches the floors, fills the floor grid, selects the first one and only then
 * calls LoadRooms, because LoadRooms reads the selected floor ID from _floorroomAdapter.
 * GoShowSelectTicket acts on the chosen room number. onActivityResult passes RESULT_FIRST_USER
 * back up, releases the table lock when the register screen is cancelled, and closes with
 * RESULT_OK when the ticket screen succeeds.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.GenericResultInt;
import dst.net.jsonObj.Table;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowSelectRoomAct extends Activity  {
    private double _changeAmount;
    private double _orderTotal;
    private AndroidOperations _andOP;
    private GridView grdRooms;
    private RoomListAdapter _roomAdapter;
    private GridView grdFloorRooms;
    private FloorRoomAdapter _floorroomAdapter;
    private List<GenericResultInt> _lstFloors;
    private List<GenericResultInt> _lstRooms;
    /**
     * When this is 1, GoShowSelectTicket opens the ticket screen; any other value, including the
     * default 0, makes it ask the server for a room sale.
     */
    private int _screenHotel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _andOP = new AndroidOperations(this);
        Bundle extras = getIntent().getExtras();
        _orderTotal = extras.getDouble("orderTotal", 0);
        _changeAmount = extras.getDouble("change", 0);
        _screenHotel = extras.getInt("screenHotel", 0);

        setContentView(R.layout.showselectroom);
        grdRooms = findViewById(R.id.gridViewRooms);
        grdFloorRooms = findViewById(R.id.listViewFloorsRoom);

       LoadFloorRoom();
        Button buttonBackRooms = findViewById(R.id.buttonBackRooms);

        buttonBackRooms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Floor labels shown in the floor grid, one per floor returned by the server; only
     * LoadFloorRoom's callback adds to it.
     */
    private ArrayList<Integer> floors = new ArrayList<>();

    private void LoadFloorRoom() {
        OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String resultado, Object parameter) {
                Type collectionType = new TypeToken<List<GenericResultInt
                        >>() {}.getType();
                _lstFloors = new Gson().fromJson(resultado, collectionType);

                // Labels come from list position, not from the floor data: three returned floors
                // give [1, 2, 3].
                for (int i=0; i<_lstFloors.size(); i++) {
                    floors.add(i + 1);
                }
                _floorroomAdapter = new FloorRoomAdapter(ShowSelectRoomAct.this, floors);

                // LoadRooms is started from here so the floor adapter already exists and has a
                // selection when LoadRooms reads getSelectedID.
                runOnUiThread(() -> {
                    grdFloorRooms.setAdapter(_floorroomAdapter);
                    grdFloorRooms.buildDrawingCache();
                    // With zero floors no selection is set, but LoadRooms is still called.
                    if (_floorroomAdapter.getCount() > 0){
                        Parameters.Floor = 0;
                        _floorroomAdapter.setSelectedPosition(Parameters.Floor);
                    }
                    LoadRooms();
                });

            }

            @Override
            public void CallbackFailure() {
                // Closes with RESULT_FIRST_USER, the same code this class's onActivityResult
                // treats as a signal to unwind the chain.
                setResult(RESULT_FIRST_USER);
                finish();
            }
        };
        WcfOperations wcf = new WcfOperations();
        wcf.GetFloorHotelList(callback, this);
    }

    public void LoadRooms() {
        OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String resultado, Object parameter) {
                Type collectionType = new TypeToken<List<GenericResultInt
                        >>() {}.getType();
                _lstRooms = new Gson().fromJson(resultado, collectionType);

                // The parsed rooms are copied one by one into a new list, which becomes the room
                // adapter's data.
                ArrayList<GenericResultInt> result = new ArrayList<>();

                for (int i = 0; i < _lstRooms.size(); i++) {
                    GenericResultInt temp = _lstRooms.get(i);
                    result.add(temp);
                }
                _roomAdapter = new RoomListAdapter(ShowSelectRoomAct.this, result);

                runOnUiThread(() -> {
                    grdRooms.setAdapter(_roomAdapter);
                    grdRooms.buildDrawingCache();
                });

            }

            @Override
            public void CallbackFailure() {
                setResult(RESULT_FIRST_USER);
                finish();
            }
        };
        WcfOperations wcf = new WcfOperations();
        // Needs _floorroomAdapter to be set already, so this must run after LoadFloorRoom's
        // success callback.
        wcf.GetRoomList(_floorroomAdapter.getSelectedID(), callback, this);
    }

    public void GoShowSelectTicket(int number) {
        // A room number of 0 counts as no room chosen and only shows the invalid-room message.
        if (number != 0) {
            // Forwards the order total and change to the ticket screen with directPayment false;
            // request code 5 is checked in onActivityResult.
            if (_screenHotel == 1) {
                Intent ticketIntent = new Intent(ShowSelectRoomAct.this, ShowSelectTicketAct.class);
                ticketIntent.putExtra("directPayment", false);
                ticketIntent.putExtra("orderTotal", _orderTotal);
                ticketIntent.putExtra("change", _changeAmount);
                startActivityForResult(ticketIntent, 5);
            } else {
                OkHttpStuff okHttpRequest = new OkHttpStuff(Parameters.WcfUrl);
                Map<String, String> requestParams = new HashMap<>();
                requestParams.put("deviceid", AndroidOperations.DeviceID);
                requestParams.put("number", String.valueOf(number));
                requestParams.put("orderType", String.valueOf(AndroidOperations.OrderType));
                // Stored before the request so that the ticket screen can later send it to
                // ProcessPayment.
                AndroidOperations.LineNumberRoom = number;

                okHttpRequest.asyncGet("SelectRoomToSale/", requestParams, new OkHttpStuff.CallbackResult() {
                    @Override
                    public void CallbackOk(String resultado, Object parameter) {
                        Gson gson = new Gson();
                        Table result = gson.fromJson(resultado, Table.class);

                        // An invalid serial clears the global SerialOk flag and unwinds with
                        // RESULT_FIRST_USER.
                        if (!result.SerialIdOk) {
                            Parameters.SerialOk = false;
                            setResult(RESULT_FIRST_USER);
                            finish();
                        } else {
                            // A positive Number opens the register screen under request code 1
                            // with order type 5 and the room's tariff; otherwise the server's
                            // Description is shown and the user stays here.
                            if (result.Number > 0) {
                                Intent registerIntent = new Intent(ShowSelectRoomAct.this, ShowRegisterAct.class);
                                AndroidOperations.OrderType = 5;
                                AndroidOperations.CurrentTableTariff = result.Tariff;
                                registerIntent.putExtra("newsale", result.NewSale);
                                registerIntent.putExtra("screenHotel", 1);
                                startActivityForResult(registerIntent, 1);
                            } else {
                                runOnUiThread(() -> {
                                    _andOP.ShowMessage(getString(R.string.SelectRoomNumber), result.Description);
                                });
                            }
                        }
                    }

                    @Override
                    public void CallbackFailure() {
                        // A failed request here closes with RESULT_CANCELED, not
                        // RESULT_FIRST_USER, so the caller does not unwind further.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }, this);
            }
        }
        else {
            _andOP.ShowMessage(getString(R.string.SelectRoomNumber), getString(R.string.SelectRoomInvalid));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child returning RESULT_FIRST_USER makes this screen pass it on and close, unwinding
        // the whole chain.
        if (resultCode == RESULT_FIRST_USER) {
            AndroidOperations.AppendLog("BackToMain FROM:" + this.toString());
            setResult(RESULT_FIRST_USER);
            finish();
        } else {
            // When the register screen is cancelled, the table lock is freed on the server. This
            // screen only closes if the serial check fails or the request fails.
            if ((requestCode == 1) && (resultCode == RESULT_CANCELED)) {
                OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                    @Override
                    public void CallbackOk(String resultado, Object parameter) {
                        GenericResult result = (new Gson()).fromJson(resultado, GenericResult.class);

                        if (!result.SerialIdOk) {
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    }

                    @Override
                    public void CallbackFailure() {
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                };
                WcfOperations wcf = new WcfOperations();
                wcf.FreeTableLock(callback, this);
            }
        }

        // Runs after the checks above: a successful ticket screen (request code 5) closes this
        // screen with RESULT_OK as well.
        if ((requestCode == 5) && (resultCode == RESULT_OK)) {
            setResult(RESULT_OK);
            finish();
        }
    }
}

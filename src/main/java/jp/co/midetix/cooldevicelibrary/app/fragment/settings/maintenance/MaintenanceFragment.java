/*
 * Shows the device maintenance menu inside the settings screen and runs three actions from it:
 * firmware update, choosing the display order, and asking the device to send all stored data. A
 * tapped row is dispatched by its adapter row id to a confirmation dialog. That dialog's positive
 * button asks the hosting MainActivity to start the BLE work and shows a non-cancelable wait
 * dialog. Results come back as BleService broadcasts, which the receiver turns into the next
 * dialog of the flow, so the progressDialog field is the state shared between the click handlers
 * and the receiver. onActivityCreated must run before any click, because it loads the settings
 * item and builds the adapter.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.settings.maintenance;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.midetix.cooldevicelibrary.R;
import jp.co.midetix.cooldevicelibrary.app.activity.MainActivity;
import jp.co.midetix.cooldevicelibrary.app.fragment.BaseFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.settings.SettingsFragment;
import jp.co.midetix.cooldevicelibrary.ble.BleService;
import jp.co.midetix.cooldevicelibrary.ble.gatt.AndCustomService;

/**
 * Must be hosted by MainActivity and nested inside a SettingsFragment. Every device request casts
 * getActivity() to MainActivity, and the display-order choice casts getParentFragment() to
 * SettingsFragment, so any other host throws ClassCastException the first time such a call runs.
 */
public class MaintenanceFragment extends BaseFragment
{
    /**
     * Simple class name, so the tag is "MaintenanceFragment"; getFragmentTag returns it unchanged.
     */
    public static final String                 TAG = MaintenanceFragment.class.getSimpleName();

    /**
     * Kept from onCreateView because onActivityCreated looks up the list inside it, and the
     * mode-change branch of the receiver looks up the inflate root for the firmware image dialog
     * in it.
     */
    private View                               rootView;
    private ListView                           maintenanceListView;
    /**
     * Created lazily by refreshMaintenanceListView from the first non-null list and reused
     * afterwards, so later refreshes push new rows into the same adapter instance the ListView
     * already holds.
     */
    private MaintenanceAdapter                 maintenanceAdapter;
    /**
     * Settings object read from the fragment arguments. The list rows are built from it, and the
     * display-order dialog changes its order value in place and then hands this same object to the
     * parent SettingsFragment.
     */
    private AndCustomService.StandaloneSettingsItem standaloneSettingsItem;
    /**
     * Wait dialog shared by the click handlers and the broadcast receiver. A confirm button
     * assigns and shows it, and each receiver branch acts only when it is non-null, dismissing it
     * before any next dialog. It is replaced whenever a new wait starts and is never set back to
     * null in this class, so once assigned it stays non-null for the fragment's lifetime.
     */
    private ProgressDialog                     progressDialog;

    /**
     * Dispatches on the adapter row id that ListView passes in, not on the position: id 1 is
     * firmware update, 2 is display order and 3 is send all stored data. Any other id only
     * triggers the short disable below. The mapping therefore depends on the ids
     * MaintenanceAdapter reports for its rows.
     */
    private AdapterView.OnItemClickListener    onItemClickListener     = new AdapterView.OnItemClickListener()
                                                                       {
                                                                           @Override
                                                                           public void onItemClick ( AdapterView<?> parent , View view , int position , final long id )
                                                                           {
                                                                               
                                                                               /*
                                                                                * クリック無効にする
                                                                                */
                                                                               maintenanceListView.setEnabled( false );
                                                                               // 0.3秒後に復活
                                                                               Handler handler = new Handler();
                                                                               // The Handler is created on the thread delivering
                                                                               // the click, which is the main thread, so the
                                                                               // re-enable also runs on the UI thread. While the
                                                                               // list is disabled, further taps are ignored, so a
                                                                               // quick double tap cannot open two dialogs on top of
                                                                               // each other.
                                                                               handler.postDelayed( new Runnable()
                                                                               {
                                                                                   @Override
                                                                                   public void run ( )
                                                                                   {
                                                                                       maintenanceListView.setEnabled( true );
                                                                                   }
                                                                               } ,
                                                                                       300 );
                                                                               
                                                                               // ファームウェアアップデート
                                                                               if ( id == 1L )
                                                                               {
                                                                                   
                                                                                   /*
                                                                                    * <アップデート判断>
                                                                                    */
                                                                                   boolean isNeedFirmwareUpdate = ( (MainActivity) getActivity() ).isNeedFirmwareUpdate();
                                                                                   
                                                                                   // Both branches build a dialog titled firmware
                                                                                   // update and differ only in message and buttons; the
                                                                                   // single show call after the if/else displays
                                                                                   // whichever one was built.
                                                                                   AlertDialog alertDialog;
                                                                                   // The decision comes from MainActivity. When it is
                                                                                   // false, the user only sees an informational dialog
                                                                                   // with an OK button, and no request is sent to the
                                                                                   // device.
                                                                                   if ( isNeedFirmwareUpdate )
                                                                                   {
                                                                                       // Dialogs get the CdlTheme_Dialog style through a
                                                                                       // ContextThemeWrapper around the activity.
                                                                                       // setCancelable(false) means Back and outside taps
                                                                                       // do nothing, so the user must choose Update or
                                                                                       // Cancel.
                                                                                       alertDialog = new AlertDialog.Builder( new ContextThemeWrapper( getActivity() , R.style.CdlTheme_Dialog ) )
                                                                                               .setTitle( R.string.cdl_settings_maintenance_firmware_update )
                                                                                               .setMessage( R.string.cdl_firmware_update_dialog_message_connect )
                                                                                               .setCancelable( false )
                                                                                               .setPositiveButton( R.string.cdl_update , new DialogInterface.OnClickListener()
                                                                                               {
                                                                                                   // First step of the update: the device is asked to
                                                                                                   // change mode. The wait dialog created next stays up
                                                                                                   // until the receiver gets ACTION_FINISH_MODE_CHANGE,
                                                                                                   // which dismisses it and offers the start dialog.
                                                                                                   @Override
                                                                                                   public void onClick ( DialogInterface dialog, int which )
                                                                                                   {
                                                                                                       // ファームウェアアップデートモードへ移行
                                                                                                       ( (MainActivity) getActivity() ).requestModeChangeFirmwareUpdate();
                                                                                                       
                                                                                                       // 移行待機ダイアログを表示
                                                                                                       progressDialog = new ProgressDialog( getActivity() );
                                                                                                       // Not cancelable, so Back cannot close it; only a
                                                                                                       // receiver branch dismisses it.
                                                                                                       progressDialog.setCancelable( false );
                                                                                                       progressDialog.setTitle( R.string.cdl_firmware_update_dialog_title_mode_change );
                                                                                                       // An AlertDialog instance's setMessage takes a
                                                                                                       // CharSequence, unlike the builder's resource-id
                                                                                                       // overload, so the string is resolved from resources
                                                                                                       // first.
                                                                                                       progressDialog.setMessage( getResources().getString( R.string.cdl_firmware_update_dialog_message_mode_change ) );
                                                                                                       progressDialog.show();
                                                                                                       
                                                                                                   }
                                                                                               } ).setNegativeButton( R.string.cdl_cancel , new DialogInterface.OnClickListener()
                                                                                               {
                                                                                                   // Empty listener: AlertDialog buttons dismiss the
                                                                                                   // dialog by themselves, so Cancel just closes it and
                                                                                                   // sends nothing to the device.
                                                                                                   @Override
                                                                                                   public void onClick ( DialogInterface dialog, int which )
                                                                                                   {
                                                                                                       
                                                                                                   }
                                                                                               } ).create();
                                                                                   }
                                                                                   else
                                                                                   {
                                                                                       // No update needed: the dialog is purely
                                                                                       // informational and not cancelable, so it closes
                                                                                       // only through OK, which does nothing else.
                                                                                       alertDialog = new AlertDialog.Builder( new ContextThemeWrapper( getActivity() , R.style.CdlTheme_Dialog ) )
                                                                                               .setTitle( R.string.cdl_settings_maintenance_firmware_update )
                                                                                               .setMessage( R.string.cdl_setting_maintenance_firmware_update_is_no )
                                                                                               .setCancelable( false )
                                                                                               .setPositiveButton( R.string.cdl_ok , new DialogInterface.OnClickListener()
                                                                                               {
                                                                                                   @Override
                                                                                                   public void onClick ( DialogInterface dialog, int which )
                                                                                                   {
                                                                                                       
                                                                                                   }
                                                                                               } ).create();
                                                                                   }
                                                                                   alertDialog.show();
                                                                               }
                                                                               // 表示順序
                                                                               else if ( id == 2L )
                                                                               {
                                                                                   // Maps the stored display-order value to its row in
                                                                                   // R.array.cdl_display_orders so the current choice
                                                                                   // appears checked. The mapping lives in
                                                                                   // MaintenanceItem.DisplayOrder and must follow the
                                                                                   // row order of that array. This line reads
                                                                                   // standaloneSettingsItem, so it relies on the
                                                                                   // arguments having supplied it.
                                                                                   int displayOrderIndex = MaintenanceItem.DisplayOrder.getOrderIndexFromValue( standaloneSettingsItem.getDisplayOrder() );
                                                                                   // Single-choice dialog with no positive button:
                                                                                   // tapping a row applies the choice at once, while
                                                                                   // Cancel leaves the setting unchanged.
                                                                                   AlertDialog alertDialog = new AlertDialog.Builder( new ContextThemeWrapper( getActivity() , R.style.CdlTheme_Dialog ) )
                                                                                           .setTitle( R.string.cdl_settings_maintenance_display_order )
                                                                                           .setCancelable( false )
                                                                                           .setSingleChoiceItems( R.array.cdl_display_orders , displayOrderIndex , new DialogInterface.OnClickListener()
                                                                                           {
                                                                                               // Runs on every tap, including a tap on the row
                                                                                               // already checked. Example: tapping the second row
                                                                                               // gives which = 1. getOrderFromIndex(1) turns that
                                                                                               // into the order value stored back into
                                                                                               // standaloneSettingsItem, and the parent
                                                                                               // SettingsFragment then receives that same changed
                                                                                               // object.
                                                                                               @Override
                                                                                               public void onClick ( DialogInterface dialog, int which )
                                                                                               {
                                                                                                   
                                                                                                   // which は、ListView の選択肢のindex値
                                                                                                   standaloneSettingsItem.setDisplayOrder( MaintenanceItem.DisplayOrder.getOrderFromIndex( which ) );
                                                                                                   
                                                                                                   // デバイス設定情報へ表示順序を設定
                                                                                                   ( (SettingsFragment) MaintenanceFragment.this.getParentFragment() ).setCurrentStandaloneSettingsItem( standaloneSettingsItem );
                                                                                                   
                                                                                                   // リストを更新する
                                                                                                   ArrayList<MaintenanceItem> maintenanceItemList = createMaintenanceItemList();
                                                                                                   // The rows are rebuilt from the changed item so the
                                                                                                   // display-order row shows the new choice; the
                                                                                                   // existing adapter is reused, not replaced.
                                                                                                   refreshMaintenanceListView( maintenanceItemList );
                                                                                                   // Taps on single-choice items do not close an
                                                                                                   // AlertDialog by themselves, so the dialog is
                                                                                                   // dismissed explicitly once the change is applied.
                                                                                                   dialog.dismiss();
                                                                                               }
                                                                                           } ).setNegativeButton( getString( R.string.cdl_cancel ) , new DialogInterface.OnClickListener()
                                                                                           {
                                                                                               @Override
                                                                                               public void onClick ( DialogInterface dialog, int which )
                                                                                               {
                                                                                                   
                                                                                               }
                                                                                           } ).create();
                                                                                   alertDialog.show();
                                                                               }
                                                                               // 全データ送信
                                                                               else if ( id == 3L )
                                                                               {
                                                                                   // Send-all flow: after confirmation the device is
                                                                                   // asked to send all stored data, and a wait dialog
                                                                                   // stays up until
                                                                                   // ACTION_FINISH_RECEIVED_BLOOD_PRESSURE reaches the
                                                                                   // receiver.
                                                                                   AlertDialog alertDialog = new AlertDialog.Builder( new ContextThemeWrapper( getActivity() , R.style.CdlTheme_Dialog ) )
                                                                                           .setTitle( R.string.cdl_settings_maintenance_send_all_stored_data )
                                                                                           .setMessage( R.string.cdl_setting_maintenance_send_all_data_question )
                                                                                           .setCancelable( false )
                                                                                           .setPositiveButton( R.string.cdl_ok , new DialogInterface.OnClickListener()
                                                                                           {
                                                                                               // The request goes out before the wait dialog is
                                                                                               // shown, and the dialog is stored in the shared
                                                                                               // field so the receiver can dismiss it later.
                                                                                               @Override
                                                                                               public void onClick ( DialogInterface dialog, int which )
                                                                                               {
                                                                                                   // 全データ取得モードのコマンドを送信
                                                                                                   ( (MainActivity) getActivity() ).requestSendAllData();
                                                                                                   
                                                                                                   // 受信中ダイアログを表示
                                                                                                   progressDialog = new ProgressDialog( getActivity() );
                                                                                                   progressDialog.setCancelable( false );
                                                                                                   // Reuses the menu item's title, so the wait dialog
                                                                                                   // reads as part of the same action.
                                                                                                   progressDialog.setTitle( R.string.cdl_settings_maintenance_send_all_stored_data );
                                                                                                   progressDialog.setMessage( getResources().getString( R.string.cdl_setting_maintenance_receiving ) );
                                                                                                   progressDialog.show();
                                                                                               }
                                                                                           } ).setNegativeButton( R.string.cdl_cancel , new DialogInterface.OnClickListener()
                                                                                           {
                                                                                               @Override
                                                                                               public void onClick ( DialogInterface dialog, int which )
                                                                                               {
                                                                                                   
                                                                                               }
                                                                                           } ).create();
                                                                                   alertDialog.show();
                                                                               }
                                                                           }
                                                                       };
    
    /**
     * Drives the asynchronous steps of the flows started by clicks. Each handled BleService action
     * dismisses the current wait dialog, and the firmware actions then show the next dialog. Which
     * actions arrive is set by the filter registered in onResume; any action not matched below has
     * no effect.
     */
    private BroadcastReceiver                  broadcastReceiver       = new BroadcastReceiver()
                                                                       {
                                                                           @Override
                                                                           public void onReceive ( Context context, Intent intent )
                                                                           {
                                                                               
                                                                               // Assigned only in the branches that build a
                                                                               // follow-up dialog; the blood-pressure branch never
                                                                               // uses it.
                                                                               AlertDialog alertDialog;
                                                                               String action = intent.getAction();
                                                                               
                                                                               // Compares against literal action strings, which
                                                                               // must match the broadcasts exactly; if either side
                                                                               // changes, the branch stops firing without any
                                                                               // error.
                                                                               if ( action.equals( "jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_FINISH_MODE_CHANGE" ) )
                                                                               {
                                                                                   // Reacts only once this fragment has created a wait
                                                                                   // dialog; a mode-change broadcast arriving before
                                                                                   // any confirm button was pressed is ignored.
                                                                                   if ( progressDialog != null )
                                                                                   {
                                                                                       // The mode-change wait ends here. In the start
                                                                                       // dialog that follows, Cancel asks MainActivity to
                                                                                       // disconnect the device instead of only closing the
                                                                                       // dialog.
                                                                                       progressDialog.dismiss();
                                                                                       
                                                                                       // ダイアログのViewを設定
                                                                                       LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                                                                                       // The dialog body is the
                                                                                       // cdl_layout_firmware_update_image layout. The
                                                                                       // inflater is fetched from the activity, so this
                                                                                       // branch needs the fragment to still be attached
                                                                                       // when the broadcast arrives.
                                                                                       final View dialogView = inflater.inflate( R.layout.cdl_layout_firmware_update_image ,
                                                                                                                                 (ViewGroup) rootView.findViewById( R.id.cdl_firmware_update_root ) );
                                                                                       // Start dialog: it is not cancelable and both
                                                                                       // buttons send a request, so leaving it either
                                                                                       // starts the transfer or disconnects the device.
                                                                                       alertDialog = new AlertDialog.Builder( new ContextThemeWrapper( getActivity() , R.style.CdlTheme_Dialog ) )
                                                                                               .setTitle( R.string.cdl_firmware_update_dialog_title_start )
                                                                                               .setView( dialogView )
                                                                                               .setCancelable( false )
                                                                                               .setPositiveButton( R.string.cdl_start , new DialogInterface.OnClickListener()
                                                                                               {
                                                                                                   // Second step: the transfer itself starts, and a
                                                                                                   // fresh wait dialog replaces the one just dismissed.
                                                                                                   // The finish, failure or host-error broadcast then
                                                                                                   // dismisses this new one.
                                                                                                   @Override
                                                                                                   public void onClick ( DialogInterface dialog, int which )
                                                                                                   {
                                                                                                       
                                                                                                       // ファームウェアアップデートの開始
                                                                                                       ( (MainActivity) getActivity() ).requestStartFirmwareUpdate();
                                                                                                       
                                                                                                       // 待機ダイアログ表示
                                                                                                       progressDialog = new ProgressDialog( getActivity() );
                                                                                                       progressDialog.setCancelable( false );
                                                                                                       // Qualified with MaintenanceFragment.this to reach
                                                                                                       // the fragment's resources from inside the nested
                                                                                                       // listener; the string is resolved before being
                                                                                                       // passed to setTitle.
                                                                                                       progressDialog
                                                                                                               .setTitle( MaintenanceFragment.this.getResources().getString( R.string.cdl_firmware_update_dialog_title_start ) );
                                                                                                       progressDialog
                                                                                                               .setMessage( MaintenanceFragment.this.getResources().getString( R.string.cdl_firmware_update_dialog_message_update ) );
                                                                                                       progressDialog.show();
                                                                                                   }
                                                                                               } ).setNegativeButton( R.string.cdl_cancel , new DialogInterface.OnClickListener()
                                                                                               {
                                                                                                   // Cancelling after the mode change asks MainActivity
                                                                                                   // to disconnect the device instead of returning to
                                                                                                   // the menu.
                                                                                                   @Override
                                                                                                   public void onClick ( DialogInterface dialog, int which )
                                                                                                   {
                                                                                                       // 切断
                                                                                                       ( (MainActivity) getActivity() ).requestDisconnectDevice();
                                                                                                   }
                                                                                               } ).create();
                                                                                       alertDialog.show();
                                                                                   }
                                                                               }
                                                                               else if ( action.equals( "jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_FINISH_FIRMWARE_UPDATE" ) )
                                                                               {
                                                                                   // Reached after the transfer's wait dialog. The
                                                                                   // dialog's only button is Finish, which closes the
                                                                                   // activity through MainActivity.activityFinish.
                                                                                   if ( progressDialog != null )
                                                                                   {
                                                                                       progressDialog.dismiss();
                                                                                       alertDialog = new AlertDialog.Builder( new ContextThemeWrapper( getActivity() , R.style.CdlTheme_Dialog ) )
                                                                                               .setTitle( R.string.cdl_firmware_update_dialog_title_finish )
                                                                                               .setMessage( R.string.cdl_firmware_update_dialog_message_finished )
                                                                                               .setCancelable( false )
                                                                                               .setPositiveButton( R.string.cdl_finish , new DialogInterface.OnClickListener()
                                                                                               {
                                                                                                   @Override
                                                                                                   public void onClick ( DialogInterface dialog, int which )
                                                                                                   {
                                                                                                       ( (MainActivity) getActivity() ).activityFinish();
                                                                                                   }
                                                                                               } ).create();
                                                                                       alertDialog.show();
                                                                                   }
                                                                               }
                                                                               else if ( action.equals( "jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_FIRMWARE_UPDATE_IS_FAILURE" ) )
                                                                               {
                                                                                   // Failure branch: Retry asks MainActivity to restart
                                                                                   // the update, and Cancel disconnects the device.
                                                                                   if ( progressDialog != null )
                                                                                   {
                                                                                       progressDialog.dismiss();
                                                                                       
                                                                                       alertDialog = new AlertDialog.Builder( new ContextThemeWrapper( getActivity() , R.style.CdlTheme_Dialog ) )
                                                                                               .setTitle( R.string.cdl_firmware_update_dialog_title_failure )
                                                                                               .setMessage( R.string.cdl_firmware_update_dialog_message_failure )
                                                                                               .setCancelable( false )
                                                                                               .setPositiveButton( R.string.cdl_retry , new DialogInterface.OnClickListener()
                                                                                               {
                                                                                                   // No new wait dialog is created on retry, so
                                                                                                   // progressDialog still refers to the dismissed one.
                                                                                                   // Because it stays non-null, the next finish or
                                                                                                   // failure broadcast is still handled, and dismissing
                                                                                                   // an already dismissed dialog has no effect.
                                                                                                   @Override
                                                                                                   public void onClick ( DialogInterface dialog, int which )
                                                                                                   {
                                                                                                       
                                                                                                       // アップデートの再開
                                                                                                       ( (MainActivity) getActivity() ).requestRestartFirmwareUpdate();
                                                                                                   }
                                                                                               } ).setNegativeButton( R.string.cdl_cancel , new DialogInterface.OnClickListener()
                                                                                               {
                                                                                                   @Override
                                                                                                   public void onClick ( DialogInterface dialog, int which )
                                                                                                   {
                                                                                                       
                                                                                                       // 切断
                                                                                                       ( (MainActivity) getActivity() ).requestDisconnectDevice();
                                                                                                   }
                                                                                               } ).create();
                                                                                       alertDialog.show();
                                                                                   }
                                                                               }
                                                                               else if ( action.equals( "jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_HOST_FIRMWARE_UPDATE_ERROR" ) )
                                                                               {
                                                                                   // Host-side update error: the dialog's only button
                                                                                   // disconnects, so no retry is offered from here.
                                                                                   if ( progressDialog != null )
                                                                                   {
                                                                                       progressDialog.dismiss();
                                                                                       
                                                                                       alertDialog = new AlertDialog.Builder( new ContextThemeWrapper( getActivity() , R.style.CdlTheme_Dialog ) )
                                                                                               .setTitle( R.string.cdl_firmware_update_dialog_title_connection_disconnected )
                                                                                               .setMessage( R.string.cdl_firmware_update_dialog_message_connection_disconnected_maintenance )
                                                                                               .setCancelable( false )
                                                                                               .setPositiveButton( R.string.cdl_ok , new DialogInterface.OnClickListener()
                                                                                               {
                                                                                                   @Override
                                                                                                   public void onClick ( DialogInterface dialog, int which )
                                                                                                   {
                                                                                                       
                                                                                                       // 切断する
                                                                                                       ( (MainActivity) getActivity() ).requestDisconnectDevice();
                                                                                                   }
                                                                                               } ).create();
                                                                                       alertDialog.show();
                                                                                   }
                                                                               }
                                                                               else if ( action.equals( "jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_FINISH_RECEIVED_BLOOD_PRESSURE" ) )
                                                                               {
                                                                                   // Ends the send-all wait without any result dialog.
                                                                                   // It dismisses whichever wait dialog the shared
                                                                                   // field holds at that moment.
                                                                                   if ( progressDialog != null )
                                                                                   {
                                                                                       progressDialog.dismiss();
                                                                                   }
                                                                               }
                                                                           }
                                                                       };
    
    @Override
    public String getFragmentTag ( )
    {
        // Supplies the class-name tag through BaseFragment's accessor.
        return TAG;
    }
    
    @Override
    public View onCreateView ( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState )
    {
        // Uses the reset settings layout; its list is found by cdl_settings_reset_list_view in
        // onActivityCreated. attachToRoot is false because the fragment manager adds the returned
        // view to the container itself.
        rootView = inflater.inflate( R.layout.cdl_fragment_settings_reset , container , false );
        return rootView;
    }
    
    /**
     * Order matters here. The settings item is read first because the rows are built from it. The
     * adapter is created by the first refresh, before setAdapter. The parent fragment's view must
     * already exist for the save button lookup.
     */
    @Override
    public void onActivityCreated ( Bundle savedInstanceState )
    {
        
        super.onActivityCreated( savedInstanceState );
        
        Bundle arguments = getArguments();
        // Callers pass the settings under KEY_STANDALONE_SETTINGS; with no arguments the field
        // keeps its null value.
        if ( arguments != null )
        {
            // The cast throws ClassCastException if something other than a StandaloneSettingsItem
            // was stored under this key.
            standaloneSettingsItem = (AndCustomService.StandaloneSettingsItem) arguments.getSerializable( "KEY_STANDALONE_SETTINGS" );
        }
        
        // メンテナンス項目リスト(ListView)
        maintenanceListView = (ListView) rootView.findViewById( R.id.cdl_settings_reset_list_view );
        // Attaching the listener before the adapter is harmless, because clicks can only arrive
        // once rows exist.
        maintenanceListView.setOnItemClickListener( onItemClickListener );
        
        ArrayList<MaintenanceItem> maintenanceItemList = createMaintenanceItemList();
        // This first refresh is what creates maintenanceAdapter, so it must come before
        // setAdapter. If the list were null, no adapter would be created and setAdapter would
        // receive null.
        refreshMaintenanceListView( maintenanceItemList );
        // The ListView is bound to the adapter that already holds the first list.
        maintenanceListView.setAdapter( maintenanceAdapter );
        
        // 保存ボタンを非表示に
        View parentView = getParentFragment().getView();
        // Hides the parent settings screen's save button. This relies on the parent's view
        // containing cdl_title_bar_settings_save, and nothing in this fragment makes the button
        // visible again.
        View saveButton = parentView.findViewById( R.id.cdl_title_bar_settings_save );
        saveButton.setVisibility( View.GONE );
        
    }
    
    @Override
    public void onResume ( )
    {
        
        super.onResume();
        // The receiver is live only while the fragment is resumed. A broadcast sent while it is
        // paused is not seen here, so a wait dialog left showing stays until a later matching
        // broadcast.
        getActivity().registerReceiver( broadcastReceiver , BleService.getCdlBleServiceIntentFilter() );
    }
    
    @Override
    public void onPause ( )
    {
        
        super.onPause();
        // Must stay paired with the register in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver( broadcastReceiver );
    }
    
    private ArrayList<MaintenanceItem> createMaintenanceItemList ( )
    {
        // Rows are always derived from the current standaloneSettingsItem, so calling this again
        // after the item changes reflects the new values.
        return MaintenanceItem.createMaintenanceItemList( standaloneSettingsItem );
    }
    
    /**
     * Null lists are ignored. The first non-null list creates the adapter and is then also pushed
     * through refreshMaintenanceListArrayList. Later calls only refresh and notify, so the
     * ListView keeps a single adapter instance.
     */
    private void refreshMaintenanceListView ( final ArrayList<MaintenanceItem> maintenanceItemList )
    {
        
        if ( maintenanceItemList != null )
        {
            if ( maintenanceAdapter == null )
            {
                // Created only when no adapter exists yet, which happens during onActivityCreated,
                // while the activity is attached and getActivity() returns it.
                maintenanceAdapter = new MaintenanceAdapter( getActivity() , maintenanceItemList );
            }
            maintenanceAdapter.refreshMaintenanceListArrayList( maintenanceItemList );
            // notifyDataSetChanged makes the ListView redraw its rows. Both callers,
            // onActivityCreated and the display-order click, run on the main thread as this call
            // requires.
            maintenanceAdapter.notifyDataSetChanged();
        }
    }
}

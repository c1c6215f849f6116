/*
 * Shows the saved scan history or the favorites list in a ListView, with a date header row placed
 * before each run of scans that share the same non-null date. Loading, deleting, select-all,
 * renaming, favorite toggling and CSV export each run on a background thread that works on the
 * shared historyList. The UI update then comes back either through runOnUiThread or as message
 * 81290 or 81200 sent to uiHandler. onCreateView reads the askMove and askDelete preferences,
 * binds HistoryAdapter to historyList and starts the first load. HistoryAdapter builds each row
 * and wires its click actions, including FavoriteClickListener on the favorite icon.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

public class HistoryFragment extends Fragment {
    /**
     * Host activity, set in onAttach; FavoriteClickListener and the move dialog listeners also
     * reach it through adapter.fragment.
     */
    FragmentActivity activity;
    private ListView listView;
    private ProgressDialog progressDialog;
    private HistoryAdapter adapter;
    /**
     * Holds header rows and scan rows in display order. The adapter is built on this same
     * ArrayList object, so edits show once notifyDataSetChanged runs.
     */
    private ArrayList<ScanResult> historyList;
    private LoadHistoryThread loadThread;
    /**
     * When true, tapping a favorite icon asks before moving the item. It is package-private
     * because FavoriteClickListener reads it and the move dialog listeners clear it.
     */
    boolean askMove;
    private boolean askDelete;
    /**
     * Chooses which list loadAll returns and the wording of the move dialog; set in onAttach and
     * again by startLoading.
     */
    boolean showFavorites = false;
    /**
     * Last value passed to refreshItems, applied to every non-header row.
     */
    private boolean selectAllFlag = false;

    // *********************************************************************************************
    // UTILITY FUNCTIONS
    // *********************************************************************************************

    /**
     * Load history and favorite list and display them on UI
     */
    private void loadHistory() {
        // Runs on the load thread, so the database read happens here; only the list rebuild below
        // is posted to the UI thread.
        final List<ScanResult> results = new HistoryCache(activity).loadAll(showFavorites);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starting from an empty list makes a reload replace the old rows instead of
                // appending to them. For dates A, A, B the list becomes header A, A, A, header B,
                // B.
                historyList.clear();

                ScanResult item;
                String scanDate = "";
                for(int i=0; i<results.size();i++) {
                    if(results.get(i)!=null) {
                        item = results.get(i);
                        if(scanDate!=null) {
                            // An item with a null date gets no header and leaves scanDate
                            // unchanged, so dates A, null, A give header A, A, null, A with no
                            // second header.
                            if(item.getDate()!=null){
                                if(!scanDate.equals(item.getDate())) {
                                    // add a date header item
                                    ScanResult it = new ScanResult(item.getDate());
                                    historyList.add(it);
                                    scanDate = item.getDate();
                                }
                            }
                        }
                        historyList.add(item);
                    }
                }
                // The adapter reads historyList directly, so this call is what makes the rebuilt
                // rows appear.
                adapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * Confirm deletion of selected items
     */
    public void confirmDelete(){
        // With askDelete off, the selected rows are deleted without a prompt.
        if(askDelete) {
            final View dialogView = View.inflate(activity,R.layout.dialog_option, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.msg_history_delete));
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setView(dialogView);
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Ticking cbAskAgain on either button turns the prompt off and saves that
                    // choice; only the yes button goes on to delete.
                    CheckBox cbAsk = (CheckBox) dialogView.findViewById(R.id.cbAskAgain);
                    if (cbAsk.isChecked()) {
                        askDelete = false;
                        savePreferences();
                    }
                    deleteSelected();

                }
            });
            builder.setNegativeButton(activity.getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CheckBox cbAsk = (CheckBox) dialogView.findViewById(R.id.cbAskAgain);
                    if (cbAsk.isChecked()) {
                        askDelete = false;
                        savePreferences();
                    }
                }
            });

            // If the host is finishing, no dialog appears and nothing is deleted.
            if (activity.isFinishing()) {
                return;
            }
            builder.show();
        }else{
            deleteSelected();
        }
    }

    /**
     * Delete selected scanresult items
     */
    public void deleteSelected(){
        // A missing list, an empty list or a list with no selected row returns before any progress
        // dialog is created.
        if(historyList==null)
            return;
        if(historyList.size()==0)
            return;

        // The number of selected rows becomes the progress dialog's maximum.
        int records = 0;
        for(int i=0; i<historyList.size();i++) {
            if (historyList.get(i).isSelected())
                records++;
        }

        if(records<=0)
            return;

        // show a progressdialog

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Processing  ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(records);
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ScanResult itemResult;
                    // Records are deleted by their row id. The rows in
                    // historyList are pruned later, on the UI thread, by case 81290.
                    for(int counter=0;counter<historyList.size();counter++){
                        itemResult = historyList.get(counter);
                        if(itemResult.isSelected()){
                            // delete from history
                            new HistoryCache(activity).delete(itemResult.getId());
                        }
                    }
                    // Message 81290 is sent after the loop and again from the catch block.
                    // uiHandler therefore dismisses the progress dialog and drops the selected
                    // rows from the list even when a database delete threw part way through.
                    Message msg = new Message();
                    msg.what = 81290;
                    uiHandler.sendMessage(msg);
                }catch(Exception ex){
                    Message msg = new Message();
                    msg.what = 81290;
                    uiHandler.sendMessage(msg);
                }
            }
        }).start();



    }

    /**
     * This thread is to load history list
     */
    class LoadHistoryThread extends Thread{

        @Override
        public void run() {
            super.run();
            // The database read runs on this thread, and loadHistory posts the list rebuild to the
            // UI thread itself.
            loadHistory();
        }
    }

    /**
     * Load user prefences from shared preference
     */
    public void loadPreferences(){
        // Both flags default to true, so each prompt keeps appearing until the user ticks
        // cbAskAgain once.
        SharedPreferences sharedPref = activity.getSharedPreferences("HISTORYDATA", Context.MODE_PRIVATE);
        askMove = sharedPref.getBoolean("FAVORITEFLAG", true);
        askDelete = sharedPref.getBoolean("DELETEFLAG", true);
    }

    /**
     * Start loading history list and display it in a listview
     * @param showFavorites show favorite or show history
     */
    public void startLoading(boolean showFavorites){
        setShowFavorites(showFavorites);
        // A new thread is made only when there is none or the last one has finished; while a load
        // is still running, no second one starts.
        if(loadThread==null || !loadThread.isAlive()) {
            loadThread = new LoadHistoryThread();
        }

        // A Thread can be started only once, so only a thread still in state NEW is started.
        if(loadThread.getState()== Thread.State.NEW){
            loadThread.start();
        }
    }

    /**
     * Save user preference using shared preferences
     */
    public void savePreferences(){
        SharedPreferences sharedPref = activity.getSharedPreferences("HISTORYDATA", Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread, which for the dialog buttons is the
        // UI thread.
        sharedPref.edit()
                .putBoolean("FAVORITEFLAG", askMove)
                .putBoolean("DELETEFLAG", askDelete)
                .commit();
    }

    // *********************************************************************************************

    // *********************************************************************************************
    // PUBLIC FUNCTIONS
    // *********************************************************************************************
    /**
     * Set Show favorite or history flag
     * @param favorites true for favorite or false for history
     */
    public void setShowFavorites(boolean favorites){
        showFavorites=favorites;
    }

    /**
     * This function is to set the check flag of all items
     * @param selected   true flag selected - false opposite
     */
    public void refreshItems(final boolean selected){
        selectAllFlag = selected;
        // The selection is applied on a worker thread. The list is then refreshed through
        // uiHandler message 81200, which also updates the count in the title.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ScanResult itemResult;
                    for(int counter=0;counter<historyList.size();counter++){
                        itemResult  = historyList.get(counter);
                        // Rows whose header text is 8 or more characters are header rows. They are
                        // never selected, so they are never deleted.
                        if(itemResult.getHeader()==null || itemResult.getHeader().length()<8) {
                            itemResult.setSelected(selectAllFlag);
                        }
                    }

                    // The runOnUiThread branch only refreshes the adapter and leaves the action
                    // bar title as it is.
                    if(uiHandler!=null){
                        Message msg = new Message();
                        msg.what = 81200;
                        uiHandler.sendMessage(msg);
                    }else if(activity!=null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    adapter.notifyDataSetChanged();
                                }catch(Exception ex) {

                                }
                            }
                        });
                    }
                }catch(Exception ex){

                }
            }
        }).start();
    }

    /**
     * export history to csv text file
     */
    public void exportHistory(){
        // When there are no rows at all, a dialog with only a close button is shown and no file is
        // written.
        if(historyList.size()==0){
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.msg_history_no_data));
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!activity.isFinishing()) {
                        dialog.dismiss();
                    }
                }
            });

            if (!activity.isFinishing()) {
                builder.show();
            }

            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fout = null;
                try {
                    // Rows are joined by string concatenation, so the whole CSV is held in memory
                    // before it is written.
                    String csvData="";
                    ScanResult item;

                    // Builds one row of three quoted fields (date, type, display) per non-header
                    // item.
                    for(int counter=0;counter<historyList.size();counter++){
                        item = historyList.get(counter);
                        if(item.getHeader()==null || item.getHeader().length()<8) {
                            // Embedded quotes in display are doubled, as CSV requires; for
                            // example, say "hi" becomes "say ""hi"". A row without display gets
                            // an empty field.
                            String displayData = item.getDisplay() == null ? "" : item.getDisplay().replace("\"", "\"\"");
                            csvData += "\"" + item.getDate() + "\",\"" + item.getType() + "\",\"" + displayData+ "\"\n";
                        }
                    }

                    // The export uses a fixed file name in the app's external cache directory, and
                    // any earlier copy is deleted before writing.
                    String fileName = getActivity().getExternalCacheDir().getAbsolutePath()+"/history.csv";
                    (new File(fileName)).delete();
                    fout = new FileOutputStream(fileName);
                    // getBytes with no argument encodes with the platform default charset.
                    fout.write(csvData.getBytes());
                    fout.close();

                    File myfile = new File(fileName);
                    // The authority is the package name plus .fileprovider and has to match a
                    // FileProvider declared for the app. Otherwise getUriForFile throws, and the
                    // catch block shows the write-error dialog.
                    Uri uri = FileProvider.getUriForFile(getContext(), activity.getPackageName()+".fileprovider", myfile);

                    final Intent shareIntent = new Intent(Intent.ACTION_SEND,Uri.parse("mailto:"));
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "QR Code History");
                    shareIntent.putExtra(Intent.EXTRA_TEXT,"");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType("text/csv");
                    // The read grant lets the app that receives the share open the content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The chooser is started on the UI thread because this code runs on the worker
                    // thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent chooser = Intent.createChooser(shareIntent, "Application chooser");
                            activity.startActivity(chooser);
                        }
                    });

                }catch(Exception ex){
                    // On any failure the stream is closed if it was opened, and the write-error
                    // dialog is posted to the UI thread.
                    if(fout!=null){
                        try {
                            fout.close();
                        }catch(Exception e){

                        }
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getString(R.string.msg_history_write_exception));
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            builder.setCancelable(false);
                            builder.setPositiveButton(activity.getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!activity.isFinishing()) {
                                        dialog.dismiss();
                                    }
                                }
                            });

                            if (!activity.isFinishing()) {
                                builder.show();
                            }
                        }
                    });




                }
            }
        }).start();


    }

    // *********************************************************************************************


    /**
     * This callback is to handle UI changes when loading or processing threads are completed
     */
    Handler uiHandler = new Handler(){
        // The no-argument Handler binds to the looper of the thread that creates the fragment, and
        // these cases run there. 81290 follows deleteSelected; 81200 follows select-all, rename
        // and favorite changes; 81201 sets progress from arg2.
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 81290:
                    try {
                        progressDialog.dismiss();

                        // Removes each selected row in place. After a removal i stays the same
                        // because the next row shifts into slot i. For flags F,T,T,F: i=0 keeps,
                        // i=1 removes twice, then keeps the last F, leaving F,F.
                        int i = 0;
                        while (i < historyList.size()) {
                            if (historyList.get(i).isSelected()) {
                                historyList.remove(i);
                                continue;
                            }
                            i++;
                        }
                        adapter.notifyDataSetChanged();
                        if (activity != null && activity.getActionBar() != null) {
                            ActionBar actionBar = activity.getActionBar();
                            // The count in the title is historyList.size(), which includes date
                            // header rows.
                            actionBar.setTitle(activity.getResources().getString(R.string.menu_history) + "(" + historyList.size() + ")");
                        }
                    }catch(Exception ex){

                    }
                    break;
                case 81200:
                    try {
                        // Redraws rows whose data changed on a worker thread and refreshes the
                        // count in the title.
                        adapter.notifyDataSetChanged();
                        if (activity != null && activity.getActionBar() != null) {
                            ActionBar actionBar = activity.getActionBar();
                            actionBar.setTitle(activity.getResources().getString(R.string.menu_history) + "(" + historyList.size() + ")");
                        }
                    }catch(Exception ex){

                    }
                    break;
                case 81201:
                    try {
                        // Only a nonzero value no larger than the dialog's maximum is applied;
                        // with a maximum of 5, an arg2 of 0 or 6 is ignored.
                        if (progressDialog != null && msg.arg2 != 0 && msg.arg2 <= progressDialog.getMax()) {
                            progressDialog.setProgress(msg.arg2);
                        }
                    }catch(Exception ex){

                    }
                    break;


            }
            super.handleMessage(msg);
        }
    };
    // *********************************************************************************************


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity is taken from the context, falling back to getActivity() when the context is not a
        // FragmentActivity.
        if(context instanceof FragmentActivity) {
            activity=(FragmentActivity)context;
        }
        if(activity==null && getActivity() instanceof FragmentActivity){
            activity = getActivity();
        }
        // The menu and the favorites mode come from the host only when it is a
        // MainFragmentActivity; otherwise showFavorites keeps its current value.
        if(activity instanceof MainFragmentActivity) {
            ((MainFragmentActivity) activity).setMenuVisible(true);

            // A nonzero getFavorite() sets showFavorites to true; otherwise it stays false.
            showFavorites = false;
            if(((MainFragmentActivity) activity).getFavorite()!=0)
                showFavorites = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Select-all starts cleared each time the fragment is created.
        selectAllFlag=false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.history_fragment, container, false);

        // Preferences are read before any dialog can consult askMove or askDelete.
        loadPreferences();

        if(historyList==null){
            historyList = new ArrayList<>();
        }

        // The list is emptied so a recreated view starts blank until startLoading fills it.
        historyList.clear();

        listView = (ListView)view.findViewById(R.id.listView);
        // The adapter receives historyList itself, so its items field and historyList are the same
        // object.
        adapter  = new HistoryAdapter(getActivity(), view, R.layout.history_content, historyList);
        listView.setAdapter(adapter);

        startLoading(showFavorites);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A load that is still running is interrupted, and then the calling thread blocks for 500
        // ms; an interrupt during that sleep is only printed.
        if(loadThread!=null && loadThread.isAlive()){
            loadThread.interrupt();

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }



    }


    //********************************************************************************************************
    // A UTILITY CLASS TO KEEP THE LISTVIEW ADAPTER ITEM
    public class HistoryAdapter extends ArrayAdapter {
        /**
         * Reference to the outer fragment, used by FavoriteClickListener, MoveYesListener and
         * MoveNoListener.
         */
        final HistoryFragment fragment = HistoryFragment.this;
        private ArrayList items = new ArrayList();
        private LayoutInflater inflater = null;
        private View rootView;

        public HistoryAdapter(Context context, View view, int textViewResourceId, ArrayList objects) {
            // The super call also hands the list to ArrayAdapter, but getCount and getView here
            // read items directly.
            super(context, textViewResourceId, objects);
            this.items = objects;
            this.rootView=view;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // items is historyList, so date header rows count as list rows.
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The row id is the position itself.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A row is inflated once and its child views are cached in a ViewHolder stored as the
            // view's tag; a recycled view reuses that holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.history_content, parent, false);
                holder = new ViewHolder();

                holder.checkBox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
                holder.typeImage = (ImageView) convertView.findViewById(R.id.imageQRType);
                holder.favoriteImage = (ImageView) convertView.findViewById(R.id.favoriteView);
                holder.alias = (TextView) convertView.findViewById(R.id.textAlias);
                holder.scanDate = (TextView) convertView.findViewById(R.id.scanDate);
                holder.displayValue = (TextView) convertView.findViewById(R.id.displayValue);
                holder.imageLayout = (LinearLayout)convertView.findViewById(R.id.layoutImage);

                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            // A position past the end returns the view without binding it.
            if(position>=items.size())
                return convertView;

            final ScanResult item = (ScanResult)items.get(position);

            // A header row shows only the date text. Its checkbox is also unchecked, so a recycled
            // row carries no stale tick.
            if(item.getHeader()!=null && item.getHeader().length()>=8) {
                holder.scanDate.setVisibility(View.VISIBLE);
                holder.scanDate.setText(item.getHeader());

                holder.imageLayout.setVisibility(View.GONE);
                holder.alias.setVisibility(View.GONE);
                holder.displayValue.setVisibility(View.GONE);
                holder.favoriteImage.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
                holder.checkBox.setChecked(false);
                return convertView;
            }

            // Each part is made visible again because a recycled view may last have shown a
            // header. The listeners below are set on every bind, so they capture this row's item.
            holder.scanDate.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.VISIBLE);
            holder.alias.setVisibility(View.VISIBLE);
            holder.displayValue.setVisibility(View.VISIBLE);
            holder.favoriteImage.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);

            // show the detail of this scanresult
            holder.displayValue.setOnClickListener(new View.OnClickListener() {
                // Parses the stored raw result with ResultParser. If that gives a result, a new
                // DecoderResultFragment showing it replaces whatever is in R.id.frameLayout.
                @Override
                public void onClick(View view) {
                    if (activity == null) {
                        return;
                    }
                    ParsedResult resultData = ResultParser.parseResult(item.getRawResult());
                    if (resultData == null) {
                        return;
                    }
                    DecoderResultFragment fragment = new DecoderResultFragment();
                    fragment.setResultData(item.getRawResult(), resultData, false, null);
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frameLayout, fragment, "TAG_FRAGMENT");
                    fragmentTransaction.commit();
                }
            });
            // show the detail of this scanresult
            holder.typeImage.setOnClickListener(new View.OnClickListener() {
                // Same action as tapping the display text.
                @Override
                public void onClick(View view) {
                    if (activity == null) {
                        return;
                    }
                    ParsedResult resultData = ResultParser.parseResult(item.getRawResult());
                    if (resultData == null) {
                        return;
                    }
                    DecoderResultFragment fragment = new DecoderResultFragment();
                    fragment.setResultData(item.getRawResult(), resultData, false, null);
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frameLayout, fragment, "TAG_FRAGMENT");
                    fragmentTransaction.commit();
                }
            });

            // update check box checked or not checked
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tick is stored in the item. deleteSelected and uiHandler read the
                    // selection from there, and the next bind writes it back into the checkbox.
                    item.setSelected(((CheckBox)view).isChecked());
                }
            });

            holder.alias.setOnClickListener(new View.OnClickListener() {
                // Tapping the alias opens the rename dialog for this row.
                @Override
                public void onClick(View view) {
                    showRenameDialog(item);
                }
            });

            ImageView favImage = holder.favoriteImage;
            // The listener keeps the position from bind time; toggleFavorite removes the item
            // itself.
            favImage.setOnClickListener(new FavoriteClickListener(this, item, favImage, position));

            // update text alias
            if(item.getAlias()!=null && !item.getAlias().equals(""))
                holder.alias.setText(item.getAlias());
            else
                holder.alias.setText(item.getType());

            holder.checkBox.setChecked(item.isSelected());


            // The display text is cut at the first CRLF and then to 28 characters. abc CRLF def
            // becomes abc...; a single 40-character line becomes its first 28 characters plus ...;
            // a first line of 30 characters is cut to 28 plus .... Text that starts with CRLF
            // (index 0) is not cut at the break.
            String text = item.getDisplay();
            int index = -1;

            if(text!=null) {
                index = text.indexOf("\r\n");
                if(index>0) {
                    text = text.substring(0, index);
                    if(text.length()<=28)
                        text+="...";
                }
            }
            if(text!=null && text.length()>28){
                holder.displayValue.setText(text.substring(0,28) + "...");
            }else
                holder.displayValue.setText(text);

            // The disabled icon is set first so a recycled row never keeps the enabled one.
            holder.favoriteImage.setImageResource(R.drawable.ic_text_favorite_disable);
            // 1 means favorite, and any other value means not.
            if(item.getFavorite()==1){
                holder.favoriteImage.setImageResource(R.drawable.ic_text_favorite_enable);
            }

            // indicate the type of qr code scanned
            if(item.getType()!=null && item.getType().equals("ADDRESSBOOK")) {
                // Each known result type name picks a matching icon and border; anything else,
                // including null, gets the text style.
                holder.typeImage.setImageResource(R.drawable.ic_history_type_addcontact);
                holder.typeImage.setBackgroundResource(R.drawable.border_history_type_addcontact);
            }else if(item.getType()!=null && item.getType().equals("EMAIL_ADDRESS")) {
                holder.typeImage.setImageResource(R.drawable.ic_history_type_email);
                holder.typeImage.setBackgroundResource(R.drawable.border_history_type_email);
            }else if(item.getType()!=null && item.getType().equals("ISBN")) {
                holder.typeImage.setImageResource(R.drawable.ic_history_type_isbn);
                holder.typeImage.setBackgroundResource(R.drawable.border_history_type_isbn);
            }else if(item.getType()!=null && item.getType().equals("VIN")) {
                holder.typeImage.setImageResource(R.drawable.ic_history_type_vin);
                holder.typeImage.setBackgroundResource(R.drawable.border_history_type_vin);
            }else if(item.getType()!=null && item.getType().equals("PRODUCT")) {
                holder.typeImage.setImageResource(R.drawable.ic_history_type_product);
                holder.typeImage.setBackgroundResource(R.drawable.border_history_type_product);
            }else if(item.getType()!=null && item.getType().equals("URI")) {
                holder.typeImage.setImageResource(R.drawable.ic_history_type_uri);
                holder.typeImage.setBackgroundResource(R.drawable.border_history_type_uri);
            }else if(item.getType()!=null && item.getType().equals("WIFI")) {
                holder.typeImage.setImageResource(R.drawable.ic_history_type_wifi);
                holder.typeImage.setBackgroundResource(R.drawable.border_history_type_wifi);
            }else if(item.getType()!=null && item.getType().equals("GEO")) {
                holder.typeImage.setImageResource(R.drawable.ic_history_type_geo);
                holder.typeImage.setBackgroundResource(R.drawable.border_history_type_geo);
            }else if(item.getType()!=null && item.getType().equals("TEL")) {
                holder.typeImage.setImageResource(R.drawable.ic_history_type_tel);
                holder.typeImage.setBackgroundResource(R.drawable.border_history_type_tel);
            }else if(item.getType()!=null && item.getType().equals("SMS")) {
                holder.typeImage.setImageResource(R.drawable.ic_history_type_sms);
                holder.typeImage.setBackgroundResource(R.drawable.border_history_type_sms);
            }else if(item.getType()!=null && item.getType().equals("CALENDAR")) {
                holder.typeImage.setImageResource(R.drawable.ic_history_type_calendar);
                holder.typeImage.setBackgroundResource(R.drawable.border_history_type_calendar);
            }else {
                holder.typeImage.setImageResource(R.drawable.ic_history_type_text);
                holder.typeImage.setBackgroundResource(R.drawable.border_history_type_text);
            }

            return convertView;
        }

        private void showRenameDialog(ScanResult item){
            // Renames the alias. The in-memory alias is updated only when rename returns a
            // positive value. The list is refreshed in either case.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.text_alias_change));
            builder.setMessage("");
            final EditText input = new EditText(activity);
            input.setText(item.getAlias());
            // LengthFilter caps the typed alias at 20 characters; the field starts with the
            // current alias.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);
            builder.setView(input);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setPositiveButton(activity.getString(R.string.btn_save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The rename runs on a worker thread. Exceptions are swallowed, so a rename
                    // that throws sends no refresh message.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String s = input.getText().toString();
                                int updatedRows = new HistoryCache(activity).rename(item.getId(), s);

                                if (updatedRows > 0) {
                                    item.setAlias(s);
                                }

                                Message msg = new Message();
                                msg.what = 81200;
                                uiHandler.sendMessage(msg);
                            }catch(Exception ex){

                            }
                        }
                    }).start();
                }
            });
            builder.setNegativeButton(activity.getResources().getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }

        /**
         * Flips the favorite state between 1 and 0 and saves it by row id. The item is updated
         * in memory only on a positive result.
         */
        final void toggleFavorite(final ScanResult item, final ImageView favImage, final int position) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A stored 1 becomes 0 and anything else becomes 1, so a stored 0 or 2
                        // both become 1.
                        int reverseFavorite = item.getFavorite() == 1 ? 0 : 1;
                        // updatedRows is the number of rows setFavorite changed; it is final so
                        // the UI runnable below can read it.
                        final int updatedRows = new HistoryCache(getActivity()).setFavorite(item.getId(), reverseFavorite);

                        if (updatedRows > 0) {
                            item.setFavorite(reverseFavorite);
                        }
                        // If anything above throws, this post is skipped and the row stays in the
                        // list unchanged.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A saved toggle moves the item to the other list, so it leaves
                                // this one, wherever it stands now. This runs on the UI thread
                                // before the refresh message.
                                if (updatedRows > 0) {
                                    historyList.remove(item);
                                }
                                Message msg = new Message();
                                msg.what = 81200;
                                uiHandler.sendMessage(msg);
                            }
                        });
                    } catch (Exception ex) {

                    }
                }
            }).start();

        }
    }
    /**
     * Holds one row's child views, so getView looks them up only when a row is inflated.
     */
    class ViewHolder{
        LinearLayout imageLayout;
        CheckBox checkBox;
        ImageView typeImage;
        ImageView favoriteImage;
        TextView alias;
        TextView scanDate;
        TextView displayValue;
    }
    //********************************************************************************************************
}

/*
 * Shows a list of ROM entries read from the Firestore collection "Gba Roms" in a RecyclerView. The
 * user can narrow the list by region, by language or by typing a search, and can store a chosen
 * download folder in shared preferences. onCreate asks for storage permissions and starts
 * IronSource. Unless the device reports itself as a test lab device, it also loads a banner and a
 * startup interstitial, then starts the full list load. Each of the three loaders replaces mRoms
 * and builds a fresh RomAdapter in its Firestore success callback. The search box never queries
 * Firestore: refreshGrid filters whatever mRoms holds at that moment, so it only sees rows once a
 * load has finished.
 */
package com.norritor.gbaromdownloader;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

/**
 * Implements the directory chooser's listener, so the fragment held in mDialog reports the picked
 * folder or a cancel back to this activity through onSelectDirectory and onCancelChooser.
 */
public class DownloadRomActivity extends AppCompatActivity implements DirectoryChooserFragment.OnFragmentInteractionListener  {
    /**
     * Opened on the "romLocation" file; onSelectDirectory writes the chosen download folder into
     * it under the key "path".
     */
    private SharedPreferences prefs;
    private Toolbar toolbar;
    private RecyclerView romList;
    /**
     * Rows from the most recent load. Each loader reassigns it, while refreshGrid only reads it to
     * build a filtered copy and never changes it.
     */
    private List<Roms> mRoms;
    /**
     * Built once in onCreate and shown again each time the toolbar's directory item is tapped.
     */
    private DirectoryChooserFragment mDialog;
    /**
     * Adapter created by the last successful load. refreshGrid puts its own adapters on romList
     * without touching this field, so clear() in the filter dialogs always acts on the loaded
     * adapter rather than on a search result.
     */
    private RomAdapter romAdapter;
    private FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Positions matter: the region dialog's OK handler maps index 0 to the full list and indexes 1
     * to 4 to the values passed to initRegionRomList.
     */
    private CharSequence[] filterRegion={"None","USA","Japan","Europe","Other"};
    /**
     * Index 0 reloads the full list; indexes 1 to 11 map, in this order, to the two-letter codes
     * passed to initLanguageRomList. For example, index 4 "German" passes "De".
     */
    private CharSequence[] filterLanguage={"None","English","Japanese","French","German","Spanish","Italian","Dutch","Swedish","Norwegian","Danish","Finnish"};
    private SearchView mSearchView;
    /**
     * Current search text. Empty means no filtering, because every name contains the empty string.
     */
    private String mSearchQuery = "";
    private static final String STATE_QUERY = "query"; // Instance state key
    /**
     * Last applied region index, shown as the checked item when the region dialog opens again. It
     * starts at 0 ("None") and is not saved in instance state, so it resets after recreation.
     */
    private int selectedInt;
    /**
     * The same for the language dialog. It is kept apart from selectedInt, so applying a language
     * does not reset the region dialog's checked item, and the reverse.
     */
    private int languageselectedInt;
    private String interstitialAd_Key;

    /**
     * Passed to IronSource.init in onCreate.
     */
    private String appKey;

    //Advertising
    private AdRequest adRequest;
    private AdView adView;

    //IronSource
    private IronSourceBannerLayout mIronSourceBannerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_rom);
        if (savedInstanceState != null) {
            // Restores the query stored by onSaveInstanceState; onCreateOptionsMenu puts it back
            // into the search view once the menu exists.
            mSearchQuery = savedInstanceState.getString(STATE_QUERY, "");
        }
        interstitialAd_Key ="YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
        appKey = "YOUR_IRONSOURCE_APP_KEY";

        romList = findViewById(R.id.list);
        // "Tendo64" is the name the chooser offers when the user creates a new folder from inside
        // it.
        DirectoryChooserConfig config = DirectoryChooserConfig.builder().newDirectoryName("Tendo64").build();
        mDialog = DirectoryChooserFragment.newInstance(config);
        prefs = getSharedPreferences("romLocation",MODE_PRIVATE);
        // Path under the external storage root. mkdirs returns false instead of throwing when it
        // cannot create the folder, so onCreate continues either way.
        final File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "roms" + File.separator + "gba");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The check runs asynchronously, so onCreate goes on to load ads and the list before the
        // user answers. A grant creates the folder, in case mkdirs above ran before it; a denial
        // closes the screen.
        TedPermission.with(this).setPermissionListener(new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    folder.mkdirs();
                }

                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                    finish();
                    Toast.makeText(DownloadRomActivity.this, "If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]", Toast.LENGTH_SHORT).show();
                }
            }).setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET)
                .check();

        // Must run before onResume, which forwards lifecycle calls to the same SDK.
        IronSource.init(this, appKey);

        initToolbar();
        // Ads are skipped entirely on a test lab device, so adView stays null there.
        if (!isTestDevice()) {
            initAdvertising();
            LoadAdsTask.loadInterstitialStartup(this);
        }
        // Starts the full load. Until its callback runs, the list is empty and the progress bar
        // stays visible.
        initRomList();
    }
    /**
     * Loads a banner into the layout's AdView using a default request with no targeting.
     */
    private void initAdvertising() {
        adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Makes the toolbar the action bar. Its item clicks are handled here, and onCreateOptionsMenu
     * inflates the items.
     */
    private void initToolbar(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.directory:
                                // The chosen folder or a cancel comes back through
                                // onSelectDirectory or onCancelChooser.
                                mDialog.show(getFragmentManager(),null);
                                break;
                            case R.id.filterRegion:
                                // The checked position is read only when OK is pressed. Dismissing
                                // the dialog any other way leaves selectedInt and the list as they
                                // were.
                                new AlertDialog.Builder(DownloadRomActivity.this)
                                        .setSingleChoiceItems(filterRegion, selectedInt,null)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                                // The dialog opens with selectedInt already checked,
                                                // so a position from 0 to 4 is expected. Any other
                                                // value matches no branch and reloads nothing.
                                                int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                                                setSelectedInt(selectedPosition);
                                                // Each branch clears the adapter only when mRoms has
                                                // rows. A non-empty mRoms means a load callback
                                                // already ran and set romAdapter, so clear() is
                                                // never reached while romAdapter is null. Choosing
                                                // the same region again still reloads it.
                                                if (getSelectedInt() == 0){
                                                    if (mRoms.size() != 0){
                                                        romAdapter.clear();
                                                    }
                                                    initRomList();
                                                }else if (getSelectedInt() == 1){
                                                    if (mRoms.size() != 0){
                                                        romAdapter.clear();
                                                    }
                                                    initRegionRomList("USA");
                                                }else if (getSelectedInt() == 2){
                                                    if (mRoms.size() != 0){
                                                        romAdapter.clear();
                                                    }
                                                    initRegionRomList("Japan");
                                                }else if (getSelectedInt() == 3){
                                                    if (mRoms.size() != 0){
                                                        romAdapter.clear();
                                                    }
                                                    // Region values are passed exactly as the query
                                                    // compares them, so this one includes the
                                                    // parentheses.
                                                    initRegionRomList("(Europe)");
                                                }else if (getSelectedInt() == 4){
                                                    if (mRoms.size() != 0){
                                                        romAdapter.clear();
                                                    }
                                                    initRegionRomList("(Other)");
                                                }
                                            }
                                        })
                                        .show();
                                break;
                                case R.id.filterLanguage:
                                    // Same flow as the region dialog, driven by
                                    // languageselectedInt and filterLanguage.
                                    new AlertDialog.Builder(DownloadRomActivity.this)
                                            .setSingleChoiceItems(filterLanguage, languageselectedInt,null)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                    int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                                                    setLanguageselectedInt(selectedPosition);
                                                    // Example: checking "Swedish" gives position 8,
                                                    // stores 8, clears the adapter if rows exist, and
                                                    // loads rows whose language value contains "Sv".
                                                    if (getLanguageselectedInt() == 0){
                                                        if (mRoms.size() != 0){
                                                            romAdapter.clear();
                                                        }
                                                        initRomList();
                                                    }else if (getLanguageselectedInt() == 1){
                                                        if (mRoms.size() != 0){
                                                            romAdapter.clear();
                                                        }
                                                        initLanguageRomList("En");
                                                    }else if (getLanguageselectedInt() == 2){
                                                        if (mRoms.size() != 0){
                                                            romAdapter.clear();
                                                        }
                                                        initLanguageRomList("Ja");
                                                    }else if (getLanguageselectedInt() == 3){
                                                        if (mRoms.size() != 0){
                                                            romAdapter.clear();
                                                        }
                                                        initLanguageRomList("Fr");
                                                    }else if (getLanguageselectedInt() == 4){
                                                        if (mRoms.size() != 0){
                                                            romAdapter.clear();
                                                        }
                                                        initLanguageRomList("De");
                                                    }else if (getLanguageselectedInt() == 5){
                                                        if (mRoms.size() != 0){
                                                            romAdapter.clear();
                                                        }
                                                        initLanguageRomList("Es");
                                                    }else if (getLanguageselectedInt() == 6){
                                                        if (mRoms.size() != 0){
                                                            romAdapter.clear();
                                                        }
                                                        initLanguageRomList("It");
                                                    }else if (getLanguageselectedInt() == 7){
                                                        if (mRoms.size() != 0){
                                                            romAdapter.clear();
                                                        }
                                                        initLanguageRomList("Nl");
                                                    }else if (getLanguageselectedInt() == 8){
                                                        if (mRoms.size() != 0){
                                                            romAdapter.clear();
                                                        }
                                                        initLanguageRomList("Sv");
                                                    }else if (getLanguageselectedInt() == 9){
                                                        if (mRoms.size() != 0){
                                                            romAdapter.clear();
                                                        }
                                                        initLanguageRomList("No");
                                                    }else if (getLanguageselectedInt() == 10){
                                                        if (mRoms.size() != 0){
                                                            romAdapter.clear();
                                                        }
                                                        initLanguageRomList("Da");
                                                    }else if (getLanguageselectedInt() == 11){
                                                        if (mRoms.size() != 0){
                                                            romAdapter.clear();
                                                        }
                                                        initLanguageRomList("Fi");
                                                    }
                                                }
                                            })
                                            .show();
                                    break;
                        }
                        // Returns true for every item, including ids the switch does not handle,
                        // so each click counts as consumed.
                        return true;

                    }

                }
        );
    }

    /**
     * Loads every document in the collection. The query sorts them by romName, and toObjects maps
     * each one to a Roms before the list is installed.
     */
    private void initRomList(){
        // Reset to an empty list before the query, so the dialogs' size checks and refreshGrid see
        // no rows while the query is in flight.
        mRoms = new ArrayList<>();

        db.collection("Gba Roms").orderBy("romName").get()
                .addOnSuccessListener(this, new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot documentSnapshots) {

                            mRoms = documentSnapshots.toObjects(Roms.class);
                            romAdapter = new RomAdapter(DownloadRomActivity.this,mRoms);
                            // The progress bar is hidden only when rows arrived. An empty result
                            // leaves it showing, and no code in this class shows it again on later
                            // reloads.
                            if (romAdapter.getItemCount() != 0){
                                findViewById(R.id.progressBar).setVisibility(View.GONE);
                            }
                            // Each load installs a new layout manager and adapter. The current
                            // search query is not applied, so the loaded list replaces whatever
                            // refreshGrid was showing.
                            LinearLayoutManager layoutManager = new LinearLayoutManager(DownloadRomActivity.this, LinearLayoutManager.VERTICAL, false);
                            romList.setLayoutManager(layoutManager);
                            romList.setAdapter(romAdapter);
                            romList.getAdapter().notifyDataSetChanged();
                            romList.setHasFixedSize(true);
                            romList.setItemAnimator(new DefaultItemAnimator());
                            Log.d("DownloadRom: ", mRoms.size()+ "");

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The toast is the only handling. mRoms stays the empty list set before the query,
                // and the progress bar stays visible.
                Toast.makeText(DownloadRomActivity.this,"Something went Wrong! Try again by restarting the App ",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads the documents whose "LANG" field exactly equals the given value, such as "USA" or
     * "(Europe)". There is no failure listener, so a failed query leaves the list as the dialog
     * left it.
     */
    private void initRegionRomList(String region){
        mRoms = new ArrayList<>();
        db.collection("Gba Roms").whereEqualTo("LANG",region).get()
                .addOnSuccessListener(this, new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot documentSnapshots) {

                        mRoms = documentSnapshots.toObjects(Roms.class);
                        // Sort the roms by name, ignoring case
                        Collections.sort(mRoms, new Comparator<Roms>() {
                            @Override
                            public int compare(Roms rom1, Roms rom2) {
                                return rom1.getRomName().compareToIgnoreCase(rom2.getRomName());
                            }
                        });
                        Log.d("DownloadRom" , "mRoms size == "+ mRoms.size());
                        romAdapter = new RomAdapter(DownloadRomActivity.this,mRoms);
                        if (romAdapter.getItemCount() != 0){
                            findViewById(R.id.progressBar).setVisibility(View.GONE);
                        }
                        LinearLayoutManager layoutManager = new LinearLayoutManager(DownloadRomActivity.this, LinearLayoutManager.VERTICAL, false);
                        romList.setLayoutManager(layoutManager);
                        romList.setAdapter(romAdapter);
                        romList.getAdapter().notifyDataSetChanged();
                        romList.setHasFixedSize(true);
                        romList.setItemAnimator(new DefaultItemAnimator());


                    }
                });
    }

    /**
     * Fetches the whole collection and filters on the device with String.contains, so a code
     * matches anywhere in a row's language value. For example, a value such as "En,Fr" matches
     * both "En" and "Fr". Rows with no language are skipped, and the result is not sorted.
     */
    private void initLanguageRomList(String language){
        mRoms = new ArrayList<>();
            Toast.makeText(this,language,Toast.LENGTH_SHORT).show();
            CollectionReference collectionReference = db.collection("Gba Roms");
            // The callback adds into the fresh list assigned to mRoms just before, so rows
            // accumulate only from this query.
            collectionReference.get().addOnSuccessListener(this, new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot documentSnapshots) {
                    for (DocumentSnapshot documentSnapshot : documentSnapshots.getDocuments()) {
                        // Each toObject call maps the snapshot again into a new Roms object, so
                        // the object added below is a separate instance from the one tested here.
                        if (documentSnapshot.toObject(Roms.class).getLanguage() != null ){
                            if (documentSnapshot.toObject(Roms.class).getLanguage().contains(language)){
                                mRoms.add(documentSnapshot.toObject(Roms.class));
                                Log.d("DownloadRom", documentSnapshot.toObject(Roms.class).getLanguage());
                            }
                        }
                    }
                    Log.d("DownloadRom", "mRoms size == " + mRoms.size() +" "+ language);
                    romAdapter = new RomAdapter(DownloadRomActivity.this, mRoms);
                    if (romAdapter.getItemCount() != 0) {
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                    }
                    LinearLayoutManager layoutManager = new LinearLayoutManager(DownloadRomActivity.this, LinearLayoutManager.VERTICAL, false);
                    romList.setLayoutManager(layoutManager);
                    romList.setAdapter(romAdapter);
                    romList.getAdapter().notifyDataSetChanged();
                    romList.setHasFixedSize(true);
                    romList.setItemAnimator(new DefaultItemAnimator());
                }
            });
        }

    @Override
    public void onSelectDirectory(@NonNull String path) {
        // Overwrites any earlier choice stored under "path" in the "romLocation" preferences. The
        // chooser gives no trailing separator, and RomAdapter appends the file name to the path.
        prefs.edit().putString("path",path.endsWith(File.separator) ? path : path + File.separator).apply();
        // Shows the path as the chooser gave it, without the separator the stored value may have
        // gained.
        Toast.makeText(this,path,Toast.LENGTH_SHORT).show();
        mDialog.dismiss();
    }

    @Override
    public void onCancelChooser() {
        // Only closes the chooser; any path stored earlier stays unchanged.
        mDialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the current search query, if any
        if (mSearchView != null) {
            savedInstanceState.putString(STATE_QUERY, mSearchView.getQuery().toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }
    /**
     * Hides the soft keyboard shown for mSearchView.
     */
    public void hideSoftKeyboard(){
        // Before onCreateOptionsMenu has run there is no search view, so the call does nothing.
        if( mSearchView != null ){
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate( R.menu.rom,menu );

        MenuItem searchItem = menu.findItem( R.id.menuItem_search );
        // Collapsing the search clears the query, and refreshGrid then shows all of mRoms again.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mSearchQuery = "";
                refreshGrid();
                return true;  // true to collapse
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;  // true to expand
            }
        });

        mSearchView = (SearchView) searchItem.getActionView();
        // Each keystroke refilters the list. Returning false in both callbacks leaves SearchView's
        // default handling in place.
        mSearchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                mSearchQuery = query;
                refreshGrid();
                return false;
            }
        } );

        // Re-apply the current search query when the menu is recreated
        if (!"".equals(mSearchQuery)) {
            // The query is copied before expanding, so the value put back does not depend on
            // mSearchQuery after expansion. Calling setQuery with submit set to true fires
            // onQueryTextChange, which stores the query again and runs refreshGrid. The load may
            // still be pending at this point, which leaves nothing to match.
            final String query = mSearchQuery;
            searchItem.expandActionView();
            mSearchView.setQuery(query, true);
        }

        return super.onCreateOptionsMenu( menu );
    }
    /**
     * Case-insensitive substring search over the names in mRoms, shown through a new RomAdapter
     * each time; mRoms and romAdapter are left alone. For example, "RaC" becomes "rac" and matches
     * "Super Racer" and "Racing Kart" but not "Puzzle".
     */
    void refreshGrid() {
        String query = mSearchQuery.toLowerCase(Locale.US);
        List<Roms> items = new ArrayList<>();
        for (Roms item : mRoms) {
            Log.d("refreshGrid", query+" " + item.getRomName().toLowerCase());
            if (item.getRomName().toLowerCase().contains(query)) {
                items.add(item);
            }
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        romList.setLayoutManager(layoutManager);
        romList.setAdapter(new RomAdapter(DownloadRomActivity.this,items));
        romList.getAdapter().notifyDataSetChanged();
        romList.setFocusable(false);
        romList.setFocusableInTouchMode(false);
    }

    @Override
    protected void onResume() {
        // Forwards the resume to the IronSource SDK that onCreate initialised with appKey; onPause
        // forwards the pause the same way.
        IronSource.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        IronSource.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Reads the system setting "firebase.test.lab". Only the exact string "true" counts, so a
     * missing setting, which reads as null, gives false and ads load.
     */
    private boolean isTestDevice() {
        String testLabSetting = Settings.System.getString(getContentResolver(), "firebase.test.lab");
        return "true".equals(testLabSetting);
    }

    /**
     * Written by the region dialog's OK handler before it picks a branch, and read back when the
     * dialog is built again.
     */
    public void setSelectedInt(int selectedInt) {
        this.selectedInt = selectedInt;
    }

    public int getSelectedInt() {
        return selectedInt;
    }

    public int getLanguageselectedInt() {
        return languageselectedInt;
    }

    /**
     * Written by the language dialog's OK handler; the value stays between 0 and 11 only while the
     * dialog keeps a row checked.
     */
    public void setLanguageselectedInt(int languageselectedInt) {
        this.languageselectedInt = languageselectedInt;
    }
}

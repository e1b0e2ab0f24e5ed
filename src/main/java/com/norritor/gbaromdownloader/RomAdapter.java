/*
 * Binds a list of Roms to RecyclerView rows, each showing cover art, a name and one button that
 * either downloads the rom file or deletes it when it is already on disk. Each bind resolves the
 * target file from a folder saved in the "romLocation" preferences or from a default folder on
 * external storage. Before starting a DownloadFileFromURL task and a Firestore download counter,
 * the click handler checks connectivity and storage permission. The task streams the file into
 * that folder in the background, updating a progress dialog and a status notification, then
 * reports the outcome in a toast. The folder paths, dialog and notification builder are shared
 * adapter fields, set by the latest bind or the latest task.
 */
package com.norritor.gbaromdownloader;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Transaction;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class RomAdapter extends RecyclerView.Adapter<RomViewholder>{

    private static final String TAG = "ExploreGroupAdapter";
    /**
     * Set in onPostExecute to the download folder whose existence decides the result toast.
     */
    private File file;
    /**
     * Shared by the download task: created in onPreExecute, advanced in onProgressUpdate and
     * dismissed in onPostExecute; a second download started meanwhile replaces this reference.
     */
    private ProgressDialog pDialog;
    /**
     * Reused for the started, progress and completed states; null until initNotification runs, so
     * the set*Notification methods must come after it.
     */
    private NotificationCompat.Builder mBuilder;
    private Handler mHandler;
    private NotificationManager mNotifyManager;
    private Activity context;
    private boolean exist = false;
    /**
     * Recomputed on every bind and read later by the download task, so the task uses the values
     * from the most recently bound row; path is null when no folder was saved.
     */
    private String path,defaultPath;
    private List<Roms> romList;
    /**
     * Overwritten on each bind, so it holds the last bound holder.
     */
    private RomViewholder romViewholder;
    /**
     * A single notification id, so every notify call replaces the previous notification instead of
     * adding another.
     */
    private int mId = 5;


    public RomAdapter(Activity context, List<Roms> romList) {
        this.context = context;
        this.romList = romList;
    }

    @Override
    public RomViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rom_item,parent,false);
        return new RomViewholder(v);
    }

    /**
     * The size is read before clearing so the removal notice covers the old items; with 10 roms,
     * positions 0 to 9 are reported removed.
     */
    public void clear () {
        int size = romList.size();
        romList.clear();
        notifyItemRangeRemoved(0, size);
    }

    @Override
    public void onBindViewHolder(final RomViewholder romViewholder, int i) {
        this.romViewholder = romViewholder;
        final Roms rom = romList.get(i);
        Log.d("CoverArt",rom.getCoverArt());
        Picasso.with(context).load(rom.getCoverArt())
                .placeholder(R.drawable.placeholder)
                .fit()
                .centerCrop()
                .into(romViewholder.getCoverArt());

        // A saved folder takes priority over the default one; romFile joins folder and name by
        // plain concatenation, which is why the default ends with a separator.
        path = this.context.getSharedPreferences("romLocation", Context.MODE_PRIVATE).getString("path",null);
        defaultPath = Environment.getExternalStorageDirectory() +
                File.separator + "roms" +
                File.separator +
                "gba" + File.separator;

        // A download name that resolves outside the folder leaves resolved null, which the checks
        // below treat as not on disk, so the button offers a download.
        File resolved;
        try {
            if (path == null){
                resolved = romFile(defaultPath, rom.getDownloadName());
            }else {
                resolved = romFile(path, rom.getDownloadName());
            }
        } catch (IOException e) {
            Log.e(TAG, "Invalid rom file name: " + rom.getDownloadName());
            resolved = null;
        }
        final File fileCheck = resolved;


        // A null language shows the name alone; otherwise the language follows after a space.
        if (rom.getLanguage() == null){
            romViewholder.getRomName().setText(rom.getRomName());
        }else {
            romViewholder.getRomName().setText(rom.getRomName()+" "+rom.getLanguage());
        }



        if (fileCheck != null && fileCheck.exists()){
            romViewholder.getDownloadButton().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_delete_white_24dp));
        }else {
            romViewholder.getDownloadButton().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_file_download_white_24dp));
        }

        // fileCheck is re-tested on every click, so after a download or a delete the same row
        // switches action without being rebound, with the icon swapped by hand in each branch.
        romViewholder.getDownloadButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (fileCheck == null || !fileCheck.exists()){
                    if(isOnline()){
                        // This only tests whether write access is already granted; nothing here
                        // asks the user for it, so a failed check just shows a toast.
                        if (checkWriteExternalPermission()){
                            romViewholder.getDownloadButton().setVisibility(View.GONE);
                            romViewholder.getProgressBar().setVisibility(View.VISIBLE);
                            // The thread pool executor lets downloads from different rows run in
                            // parallel instead of queueing on AsyncTask's serial default executor.
                            new DownloadFileFromURL().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,rom);
                            // Starts the Firestore increment right away, alongside the download
                            // rather than after it.
                            counter(rom);
                            romViewholder.getDownloadButton().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_delete_white_24dp));
                            romViewholder.getDownloadButton().setVisibility(View.VISIBLE);
                            romViewholder.getProgressBar().setVisibility(View.GONE);
                        }else {
                            Toast.makeText(context,"Permission denied to read your External storage",Toast.LENGTH_LONG).show();
                        }
                    }else {
                        Toast.makeText(context, "Check you Internet Connection. Try later again.",Toast.LENGTH_LONG).show();
                    }
                }else {
                    // File.delete returns false instead of throwing when the file cannot be
                    // removed, which selects the failure toast.
                    if (fileCheck.delete()){
                        romViewholder.getDownloadButton().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_file_download_white_24dp));
                        Toast.makeText(context, rom.getRomName()+ " deleted successfully.", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(context, rom.getRomName()+" not deleted. Something went wrong.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        if (fileCheck != null && fileCheck.exists()){
            romViewholder.getDownloadButton().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_delete_white_24dp));
        }else {
            romViewholder.getDownloadButton().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_file_download_white_24dp));
        }

    }

    /**
     * Returns base+name only if its canonical path lies inside the folder that base names.
     * Appending "x" and taking the parent turns "/sdcard/roms/gba/" into "/sdcard/roms/gba", and
     * canonicalising resolves links and dots. The prefix gets a trailing separator so that
     * "/sdcard/roms/gbax/a" does not match. For the name "../a.gba" the target resolves to
     * "/sdcard/roms/a.gba" and an IOException is thrown.
     */
    private File romFile(String base, String name) throws IOException {
        File baseDir = new File(base + "x").getAbsoluteFile().getParentFile().getCanonicalFile();
        File target = new File(base + name);
        String basePath = baseDir.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!target.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("File name outside of rom folder: " + name);
        }
        return target;
    }

    /**
     * Loads every document in "Gba Roms". For each one whose romName equals this rom's name, it
     * increments "total downloads" in the document with the same id in "Roms". Duplicate names
     * increment several documents, and no match changes nothing. There is no failure listener, so
     * a failed query is silent.
     */
    private void counter(final Roms roms) {

        CollectionReference gbaRomsRef = FirebaseFirestore.getInstance().collection("Gba Roms");
        gbaRomsRef.get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot documentSnapshots) {
                        for (DocumentSnapshot documentSnapshot: documentSnapshots.getDocuments()){
                            if (roms.getRomName().equals(documentSnapshot.getString("romName"))){
                                String uniqueId = documentSnapshot.getId();
                                Log.d("romadapter",uniqueId);
                                final DocumentReference romRef = FirebaseFirestore.getInstance()
                                        .collection("Roms").document(uniqueId);

                                // The read and the write run in a transaction, so Firestore
                                // retries when another client changes the count at the same moment
                                // and no increment is lost; the value is a double, so 41.0 becomes
                                // 42.0.
                                FirebaseFirestore.getInstance().runTransaction(new Transaction.Function<Void>() {
                                    @Override
                                    public Void apply(Transaction transaction) throws FirebaseFirestoreException {

                                        DocumentSnapshot snapshot = transaction.get(romRef);

                                        double newTotalDownloads = snapshot.getDouble("total downloads")+1;
                                        transaction.update(romRef,"total downloads",newTotalDownloads);

                                        return null;

                                    }
                                });
                            }
                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        return romList.size();
    }

    private boolean checkWriteExternalPermission() {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Ads are loaded only when this system setting is not "true"; a missing setting counts as a
     * normal device.
     */
    private boolean isTestDevice() {
        String testLabSetting =
                Settings.System.getString(context.getContentResolver(), "firebase.test.lab");
        return "true".equals(testLabSetting);
    }

    /**
     * Any exception, including the NullPointerException from a null active network when no network
     * is up, leaves online false; a connection still being set up counts as online.
     */
    private boolean isOnline() {
        boolean online = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            online = cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception ex) {
        }
        return online;
    }

    /**
     * Must run before any set*Notification call, since those dereference mBuilder and
     * mNotifyManager; onPreExecute calls it for each download, so every task starts from a fresh
     * builder.
     */
    private void initNotification() {
        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
    }

    private void setCompletedNotification(String title, String romname) {
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(romname + " is Completed");
        mNotifyManager.notify(mId, mBuilder.build());
    }

    /**
     * Only changes the builder and does not call notify, so this text shows only with the next
     * notify call, which is the completed notification.
     */
    private void setProgressNotification(String title, String romname) {
        mBuilder.setContentTitle(title)
                .setContentText(romname + " is Downloading...")
                .setSmallIcon(android.R.drawable.stat_sys_download);
    }

    private void setStartedNotification(String title) {
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText("Started");
        mNotifyManager.notify(mId, mBuilder.build());
    }

    /**
     * Downloads one rom per execution. onPreExecute and onPostExecute drive the dialog,
     * notification and toasts on the UI thread, while doInBackground streams the file and returns
     * the encoded link on success.
     */
    class DownloadFileFromURL extends AsyncTask<Roms, Integer, String> {

        /**
         * Set in doInBackground and read by the UI-thread callbacks for the notification and toast
         * text.
         */
        private String romName;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("Starting download");
            if (!isTestDevice()) {
                LoadAdsTask.loadInterstitial(context);
            }
            initNotification();
            setStartedNotification(context.getString(R.string.app_name));
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Downloading... Please wait...");
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d("onProgressUpdate", "" + values[0]);
            int incr = values[0];
            // Only a percentage of exactly 1 switches the notification text to downloading.
            if (incr == 1) {
                setProgressNotification(context.getString(R.string.app_name), romName);
            }
            // Percentages run from 0 to 100, which matches ProgressDialog's default maximum of
            // 100.
            pDialog.setProgress(incr);
        }

        @Override
        protected String doInBackground(Roms... roms) {

            romName = roms[0].getRomName();
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                // Spaces are the only characters encoded: "a b.gba" becomes "a%20b.gba", and all
                // other characters are left as they are.
                String urlLink = roms[0].getDownloadLink().replaceAll(" ","%20");
                URL url = new URL(urlLink);
                URLConnection connection = url.openConnection();
                // The length comes from this connection, while the bytes are read through a
                // separate stream that url.openStream() opens.
                connection.connect();
                // getting file length
                int lengthOfFile = connection.getContentLength();
                // input stream to read file - with 8k buffer

                input = new BufferedInputStream(url.openStream(), 8192);
                // Without permission no output stream is created; the toast goes through
                // runOnUiThread because this method runs on a background thread.
                if (checkWriteExternalPermission()){
                    if (path == null){

                        // romFile is checked again here; an IOException for a name that resolves
                        // outside the folder lands in the catch below and yields a null result.
                        output = new FileOutputStream(romFile(defaultPath, roms[0].getDownloadName()));

                    } else {

                        output = new FileOutputStream(romFile(path, roms[0].getDownloadName()));
                    }
                }else {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,"Permission denied to read your External storage",Toast.LENGTH_LONG).show();
                        }
                    });
                }


                // Reads in 1 KB chunks from the 8 KB buffered stream.
                byte data[] = new byte[1024];

                // A long keeps total * 100 from overflowing int for files over about 21 MB; for
                // example, 512 of 2048 bytes publishes 25.
                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called. An unknown length gives no percent.
                    if (lengthOfFile > 0) {
                        publishProgress((int) ((total * 100) / lengthOfFile));
                    }

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                // A null result, from any exception, tells onPostExecute that the download failed.
                return urlLink;

            } catch (Exception e) {
                // Logs any failure, from a malformed URL to a write error, and falls through to
                // return null.
                Log.e("Error: ", "" + e.getMessage(), e);
            } finally {
                // Closing again is harmless; this closes what an exception left open.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    Log.e("Error: ", "" + e.getMessage(), e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String downloadedLink) {
            // Runs on the UI thread after doInBackground returns, whether the download succeeded
            // or threw; downloadedLink is null when it threw.
            System.out.println("Downloaded");
            pDialog.setMessage("Finish");

            // Only a successful run posts the completed notification; on failure the started
            // notification stays.
            if (downloadedLink != null) {
                setCompletedNotification(context.getString(R.string.app_name), romName);
            }

            // The existence check is on the folder rather than the downloaded file, so success
            // means a non-null link plus a folder that is present.
            if (path == null) {
                file = new File(defaultPath);
                if (downloadedLink != null && file.exists()) {
                    Toast.makeText(context, romName + " downloaded successfully. Saved at " + defaultPath, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Something went wrong! Try later again.", Toast.LENGTH_LONG).show();
                }
            } else {
                file = new File(path);
                if (downloadedLink != null && file.exists()) {
                    Toast.makeText(context, romName + " downloaded successfully. Saved at " + path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Something went wrong! Try later again.", Toast.LENGTH_LONG).show();
                }

            }
            // The dialog was made non-cancelable, so this dismiss, after the toast, is the only
            // place it closes.
            pDialog.dismiss();
        }


    }// DownloadFileFromURL class


}

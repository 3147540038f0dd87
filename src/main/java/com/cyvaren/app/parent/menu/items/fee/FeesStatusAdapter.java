/*
 * Shows each fee record as a list row with term, outstanding amount, session and a payment-status
 * badge, and lets the user fetch and open that fee's receipt PDF. Binding fills the row from the
 * fee and wires its two tap targets to a shared path builder. That builder maps the receipt link
 * to a file under a fixed folder on external storage. A download goes through DownloadManager with
 * a listener that updates the row only if the row still shows the position that started it, then
 * sets the fragment's refresh flag and opens the file through a FileProvider URI.
 */
package com.cyvaren.app.parent.menu.items.fee;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvaren.app.R;
import com.cyvaren.app.tools.DownloadManager;
import com.cyvaren.app.tools.NetworkConnectionsUtil;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

class FeesStatusAdapter extends RecyclerView.Adapter<FeesStatusAdapter.MainViewHolder> {


    private static final String TAG = "ImageRecyclerAdapter";

    /**
     * Adapter-wide view references. The download click writes the last three here, and each bind
     * overwrites fee, so they hold whichever row was touched or bound last.
     */
    TextView term, value, session, statusIcon, downloadedText;
    android.app.ProgressDialog pDialog;
    FeesStatusFragment.TempFee fee;
    View view;
    ImageView downloadIcon;
    ProgressBar progressBar;

    private List<FeesStatusFragment.TempFee> mData;
    private int lastType = 1;
    private Activity context;

    /**
     * A null list becomes an empty one, so getItemCount can always call size().
     */
    public FeesStatusAdapter(Activity context, ArrayList<FeesStatusFragment.TempFee> data) {
        this.context = context;
        this.mData = data;
        if (mData == null)
            mData = new ArrayList<>();
    }

    /**
     * Replaces the list but reports only the row at position id as changed, so other rows keep
     * their old content until they are rebound.
     */
    public void setData(List<FeesStatusFragment.TempFee> data, int id) {
        this.mData = data;
        notifyItemChanged(id);
    }

    public List<FeesStatusFragment.TempFee> getData() {
        return mData;

    }

    /**
     * Null becomes an empty list, and every row is redrawn.
     */
    public void setData(List<FeesStatusFragment.TempFee> data) {
        this.mData = (data != null ? data : new ArrayList<FeesStatusFragment.TempFee>());
        notifyDataSetChanged();
    }

    @Override
    public MainViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.fees_status_item, parent, false);
        lastType = 1;
        return new MainViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final MainViewHolder holder, final int position) {
        // Stored in the shared fee field before the row is filled.
        fee = mData.get(position);
        holder.term.setText(fee.feeResponse.getTermId());
        // Zero shows " - ". Otherwise the amount gets the PayActivity currency prefix and locale
        // digit grouping; for example, 12500 becomes "12,500" in an English locale.
        if(fee.studentFee.getOutstandingAmount().floatValue() != 0.0F)
        {
            holder.value.setText(PayActivity.currency + " " + NumberFormat.getNumberInstance().format(fee.studentFee.getOutstandingAmount()));
        }else
        {
            holder.value.setText(" - ");
        }
        holder.session.setText(fee.feeResponse.sessionId);

        // The offline key is checked first, so "fully_paid" or an online "paid" status wins only
        // when the key is not one of the awaiting or partly-paid values. Anything else shows "Not
        // Paid".
        if("full_payment_awaiting".equals(fee.studentFee.offline_paystatus_key))
        {
            holder.statusIcon.setBackgroundResource(R.drawable.bg_blue);
            holder.statusIcon.setTextColor(Color.WHITE);
            holder.statusIcon.setText("Processing");
        }else if("partly_paid".equals(fee.studentFee.offline_paystatus_key))
        {
            holder.statusIcon.setBackgroundResource(R.drawable.party_paid);
            holder.statusIcon.setText("");
        }else if("half_payment_awaiting".equals(fee.studentFee.offline_paystatus_key))
        {
            holder.statusIcon.setBackgroundResource(R.drawable.bg_blue);
            holder.statusIcon.setTextColor(Color.WHITE);
            holder.statusIcon.setText("Processing");
        }else if("fully_paid".equals(fee.studentFee.offline_paystatus_key) || "paid".equals(fee.studentFee.online_status)) {
            holder.statusIcon.setBackgroundResource(R.drawable.green_background);
            holder.statusIcon.setText("Paid");
        }else
        {
            holder.statusIcon.setBackgroundResource(R.drawable.red_background);
            holder.statusIcon.setText("Not Paid");
        }

        // The position is captured at bind time. Tapping the label opens the receipt if it is
        // already on disk and does nothing otherwise.
        holder.downloadedText.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                File pdfFile = getFile(mData.get(position).studentFee.pdfLink, "FeeReceipt");

                if (pdfFile.exists()) {
                    openDownloadFile(pdfFile);
                }
            }
        });

        holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                File receiptFile = getFile(mData.get(position).studentFee.pdfLink, "FeeReceipt");



                // With no connection, only a toast is shown and no file is touched.
                if (NetworkConnectionsUtil.isConnected(context)){

                    holder.progressBar.setVisibility(View.VISIBLE);
                    // Any earlier copy is removed first, so the download writes a fresh file at
                    // the same path.
                    if (receiptFile.exists()) receiptFile.delete();
                    downloadedText = holder.downloadedText;
                    progressBar = holder.progressBar;
                    downloadIcon = holder.downloadIcon;
                    downloadFile(mData.get(position).studentFee.pdfLink,holder.downloadedText,holder.progressBar,holder.downloadIcon,position);

                }else{

                    Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();

                }

            }
        });

        // Every bind resets the row to the download-icon state, so the downloaded label lasts only
        // until the row is rebound. The tag tells a download which fee the row now shows.
        holder.downloadedText.setVisibility(View.GONE);
        holder.downloadIcon.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.GONE);
        holder.downloadedText.setTag(position);

    }

    /**
     * Builds external storage/"Sample School"/folderName/ plus the link's last path segment,
     * creating both folders if needed. For example, a link ending in "/r1.pdf" maps to .../Sample
     * School/FeeReceipt/r1.pdf. Two fees whose links end in the same segment share one file.
     */
    private File getFile(String url,String folderName) {
        Uri downloadURL = Uri.parse(url);
        File filesLocation = new File(Environment.getExternalStorageDirectory() + "/Sample School");
        if (!filesLocation.exists()) {
            filesLocation.mkdirs();
        }
        File filesFolder = new File(filesLocation, folderName);
        if (!filesFolder.exists()) {
            filesFolder.mkdirs();
        }

        return new File(filesFolder, downloadURL.getLastPathSegment());
    }

    /**
     * position is compared with the label's tag when the download ends. Each bind rewrites that
     * tag, so a recycled row can be told apart from the one that started the download.
     */
    private void downloadFile(String url,final TextView textView, final ProgressBar progressBar, final ImageView downloadIcon, int position){
        File filesLocation = new File(Environment.getExternalStorageDirectory() + "/Sample School");
        if (!filesLocation.exists()) {
            filesLocation.mkdirs();
        }

        final File receiptFile = getFile(url,"FeeReceipt");


        DownloadManager.DownloadListener listener = new DownloadManager.DownloadListener() {
            @Override
            public void onDownloadCompleted(File file) {
                // The row switches to the downloaded state only if it still shows this position. A
                // row that was scrolled away and rebound is left alone.
                if (Integer.valueOf(position).equals(textView.getTag())) {
                    progressBar.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    downloadIcon.setVisibility(View.GONE);
                }
                // Set after every successful download, whether or not the row was updated.
                FeesStatusFragment.flagRefreshStatus = true;
                openDownloadFile(file);
                Toast.makeText(context.getApplicationContext(), "Path to file - " + file.getPath(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(context.getApplicationContext(), "Fail to download File", Toast.LENGTH_LONG).show();
                // remove the partially downloaded file
                if (receiptFile.exists()) {
                    receiptFile.delete();
                }
                // Hides the spinner only on a row that still shows this fee.
                if (Integer.valueOf(position).equals(textView.getTag()))
                    progressBar.setVisibility(View.GONE);
            }
        };

        DownloadManager downloadManager = new DownloadManager();
        // The progress bar is handed to DownloadManager as well as the target file and listener.
        downloadManager.downloadFile(url,receiptFile, context, listener,progressBar);



    }

    private void openDownloadFile(File f) {
        // FileProvider needs this authority to match a provider declared for the app, and the file
        // must lie under a path that provider shares.
        Uri path = FileProvider.getUriForFile(context, "com.cyvaren.fctgssdeidei.provider", f);

        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setData(path);
        // The grant flags let the chosen viewer open the content URI without storage permission of
        // its own.
        pdfIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (pdfIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(pdfIntent);

        } else {
            // If you end up here, no app on the device can open the file
            Toast.makeText(context, "No Application found to open this file.", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single view type is returned.
        return 0;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when the list is reordered or replaced.
        return position;
    }

    /**
     * Looks up the row's views once per inflated layout, so each bind only sets values.
     */
    public class MainViewHolder extends RecyclerView.ViewHolder {

        View view;
        TextView statusIcon,term,value,session;
        ImageView downloadIcon;
        ProgressBar progressBar;
        TextView downloadedText;

        public MainViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            statusIcon = itemView.findViewById(R.id.status_icon);
            term = itemView.findViewById(R.id.textView44);
            value = itemView.findViewById(R.id.textView42);
            session = itemView.findViewById(R.id.textView7);
            downloadIcon = itemView.findViewById(R.id.imageView25);
            downloadedText = itemView.findViewById(R.id.textView106);
            progressBar = itemView.findViewById(R.id.progressBar2);



        }
    }
}

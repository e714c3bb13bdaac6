package imox.condo.app.other;

import android.os.Bundle;
import android.widget.TextView;

import imox.condo.app.BaseActivity;
import imox.condo.app.R;

import syntepro.util.PDFTools;

/**
 * Shows the file name of the "title" extra and, when that name is a URL, opens it in a PDF viewer.
 */
public class PdpViewerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdp_viewer);
        String title = getIntent().getStringExtra("title");

        if (title != null) setTitle(title);
        setSupportActionBar(findViewById(R.id.back_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ((TextView) findViewById(R.id.file_name_id)).setText(title);

        if (title != null && title.matches("(?i)^(https?://|file:|content://).*")) {
            PDFTools.showPDFUrl(this, title, title);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}

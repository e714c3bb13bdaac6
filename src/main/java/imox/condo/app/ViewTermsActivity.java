/*
 * Shows one of three legal texts from a raw resource. The term_id extra picks a name prefix and
 * the language of GB.getIns().defLocale is appended to it. readFile then loads that resource line
 * by line into the text view. The back button finishes the activity.
 */
package imox.condo.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import imox.condo.app.global.GB;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class ViewTermsActivity extends BaseActivity {

    private Button mBack;
    private TextView mTerms;

    public static final int TERM_AVISO_LEGAL        = 1;
    public static final int TERM_CONDICIONES_USO    = 2;
    public static final int TERM_PROTECCION_DATOS   = 3;

    /**
     * All three prefixes are equal, so every valid term id resolves to the same resource, for
     * example terms_en when the language is en.
     */
    private static final String FILE_AVISO_LEGAL        = "terms_";
    private static final String FILE_CONDICIONES_USO    = "terms_";
    private static final String FILE_PROTECCION_DATOS   = "terms_";

    private int termId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_terms);

        mBack = this.findViewById(R.id.back_id);
        mTerms = this.findViewById(R.id.term_id);

        String file;

        Bundle extras = getIntent().getExtras();

        // Without extras, no text is loaded.
        if (extras !=null) {
            termId = extras.getInt("term_id");

            String language = GB.getIns().defLocale.getLanguage();

            switch(termId) {
                case TERM_AVISO_LEGAL:
                    file = FILE_AVISO_LEGAL+language;
                    break;
                case TERM_CONDICIONES_USO:
                    file = FILE_CONDICIONES_USO+language;
                    break;
                case TERM_PROTECCION_DATOS:
                    file = FILE_PROTECCION_DATOS+language;
                    break;
                default:
                    // An unknown id gives an empty name: getIdentifier then returns 0, and
                    // openRawResource throws Resources.NotFoundException outside the try.
                    file = "";

            }

            readFile(file);
        }

        mBack.setOnClickListener(v -> finish());
    }

    private void readFile(String sFileName) {
        Locale currentLocale = Resources.getSystem().getConfiguration().locale;
        String language = currentLocale.getLanguage();

        InputStream inputStream = getResources().openRawResource(getResources().getIdentifier(sFileName, "raw", getPackageName()));
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        StringBuilder sb = new StringBuilder();
        String line;

        // Read failures are swallowed and leave the view's text unchanged.
        try {
            line = reader.readLine();

            while (line != null) {
                // Every line, the last one included, ends with a newline.
                sb.append(line + "\n");
                line = reader.readLine();
            }

            mTerms.setText(sb);
        } catch (Exception e) {
        }
    }
}

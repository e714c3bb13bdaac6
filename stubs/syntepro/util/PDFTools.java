// Stand-in for the vendor library (stubs/): opens a PDF url (http(s), content: or file:) in a viewer app; see README.
package syntepro.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public final class PDFTools {

    private PDFTools() {}

    /**
     * Opens {@code url} with ACTION_VIEW {@code application/pdf}. A blank url, or no app able to
     * show PDFs, gives a Toast. Local files (file: urls or plain paths) are shared through the
     * FileProvider {@code <package>.provider}, falling back to a file: Uri when it can't map them.
     */
    public static void showPDFUrl(Context ctx, String url, String name) {
        if (ctx == null) return;
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(ctx, "No document to show", Toast.LENGTH_SHORT).show();
            return;
        }
        String u = url.trim();
        Uri uri = Uri.parse(u);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String scheme = uri.getScheme();
        if (scheme == null && u.startsWith("/")) {
            uri = Uri.fromFile(new File(u));
            scheme = "file";
        }
        if ("file".equalsIgnoreCase(scheme)) {
            File file = new File(uri.getPath());
            try {
                uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", file);
            } catch (RuntimeException e) { // path outside the provider's roots, or no provider
                uri = Uri.fromFile(file);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else if ("content".equalsIgnoreCase(scheme)) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (name != null) intent.putExtra(Intent.EXTRA_TITLE, name);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, "No app found to open PDF files", Toast.LENGTH_LONG).show();
        } catch (RuntimeException e) { // SecurityException, FileUriExposedException
            Toast.makeText(ctx, "The document could not be opened", Toast.LENGTH_LONG).show();
        }
    }
}

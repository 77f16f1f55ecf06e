/*
 * Turns a list of ContainerInfo objects into list rows, each a vertical LinearLayout of TextViews
 * built in code. getView checks the fields in a fixed order: component, definition, repository
 * with its query actions, control, identifier, extension, entity fields, entity text, then the
 * configuration flag. It adds a labelled line only when an int is non-zero or a string is
 * non-null. The repository query can be shown in a toast and the log, or written to a file on
 * external storage named after the repository id.
 */
package zallatia.controls.binaryfile.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ContainerInfoAdapter extends ArrayAdapter {
    Context _context;
    ArrayList<ContainerInfo> _objects;


    public ContainerInfoAdapter(Context aContext, ArrayList<ContainerInfo> aObjects) {
        // The resource id -1 names no layout; every row is built by the overridden getView.
        super(aContext, -1, aObjects);
        _context = aContext;
        _objects = aObjects;
    }


    /**
     * convertView is ignored, so a fresh layout and fresh TextViews are built on every call. One
     * StringBuilder is reused across sections, and each section clears it with setLength(0) before
     * appending. Example: compId 5, repId 7 and a non-null query give a shaded "Komponent:"
     * header, " id: 5", " repozytorium: 7", then the two query actions.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContainerInfo containerInfo = _objects.get(position);
        StringBuilder label = new StringBuilder();
        LinearLayout layout = new LinearLayout(_context);
        layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);


        // komponent
        if(containerInfo.getCompId() != 0) {
            label.setLength(0);

            TextView header = new TextView(_context);
            header.setText("Komponent:");
            header.setBackgroundColor(Color.parseColor("#AEBAD4"));
            layout.addView(header);

            TextView textView = new TextView(_context);
            label.append(" id: ").append(containerInfo.getCompId());
            textView.setText(label);
            layout.addView(textView);
        }

        // definicja
        if(containerInfo.getDefId() != 0) {
            label.setLength(0);
            TextView defIdLabel = new TextView(_context);
            label.append(" definicja: ");
            label.append(containerInfo.getDefId());
            defIdLabel.setText(label);
            layout.addView(defIdLabel);
        }



        // repozytorium
        if(containerInfo.getRepId() != 0) {
            label.setLength(0);

            TextView repIdLabel = new TextView(_context);
            label.append(" repozytorium: ");
            label.append(containerInfo.getRepId());
            repIdLabel.setText(label);
            layout.addView(repIdLabel);

            // The query actions exist only inside the repository section, so a query on an object
            // with repId 0 is never offered for display or saving.
            if (containerInfo.getQuery() != null) {

                TextView showQuery = new TextView(_context);
                showQuery.setText("[POKAŻ ZAPYTANIE]");
                showQuery.setOnClickListener(new View.OnClickListener() {
                    // The log tag includes the repository id and exceeds the 23-character limit
                    // that the LongLogTag lint check enforces, hence the suppression.
                    @SuppressLint("LongLogTag")
                    @Override
                    public void onClick(View view) {
                        Log.d("Zapytanie z wartościami parametrów dla repozytorium " + containerInfo.getRepId(), containerInfo.getQuery());
                        Toast.makeText(_context, containerInfo.getQuery(), Toast.LENGTH_SHORT).show();
                    }
                });

                TextView saveQuery = new TextView(_context);
                saveQuery.setText("[ZAPISZ ZAPYTANIE]");
                saveQuery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The file name is the repository id as text; for example, repId 7 writes
                        // a file named "7". No toast appears when saving returns false.
                        if (saveToFile(String.valueOf(containerInfo.getRepId()), containerInfo.getQuery()))
                            Toast.makeText(_context, "Zapisane do pliku", Toast.LENGTH_SHORT).show();
                    }
                });

                layout.addView(showQuery);
                layout.addView(saveQuery);
            }
        }

        // kontrolka
        if(containerInfo.getControlName() != null) {
            label.setLength(0);
            label.append(" kontrolka: ");
            label.append(containerInfo.getControlName());
            TextView labelView = new TextView(_context);
            labelView.setText(label);
            layout.addView(labelView);
        }

        // controlIdentifier
        if(containerInfo.getControlIdentifier() != null) {
            label.setLength(0);
            label.append(" ControlIdentifier: ");
            label.append(containerInfo.getControlIdentifier());
            TextView identifier = new TextView(_context);
            identifier.setText(label);
            layout.addView(identifier);
        }

        // rozszerzenie
        if(containerInfo.getExtName() != null) {
            label.setLength(0);
            label.append(" rozszerzenie: ");
            label.append(containerInfo.getExtName());
            TextView extNameLabel = new TextView(_context);
            extNameLabel.setText(label);
            layout.addView(extNameLabel);
        }



        // encja
        if(containerInfo.getEntityId() != 0) {
            // The header and id row depend on entityId alone. The type, field mapping and value
            // checks below are independent, so those rows can appear without this header.
            TextView header = new TextView(_context);
            header.setText("Encja:");
            header.setBackgroundColor(Color.parseColor("#AEBAD4"));
            layout.addView(header);

            label.setLength(0);
            label.append(" id: ");
            label.append(containerInfo.getEntityId());
            TextView entityIdLabel = new TextView(_context);
            entityIdLabel.setText(label);
            layout.addView(entityIdLabel);
        }

        if(containerInfo.getEntityType() != null) {
            label.setLength(0);
            label.append(" typ encji: ");
            label.append(containerInfo.getEntityType());
            TextView entityTypeLabel = new TextView(_context);
            entityTypeLabel.setText(label);
            layout.addView(entityTypeLabel);
        }

        if(containerInfo.getEntityFM() != null) {
            label.setLength(0);
            label.append(" field mapping: ");
            label.append(containerInfo.getEntityFM());
            TextView entityFmLabel = new TextView(_context);
            entityFmLabel.setText(label);
            layout.addView(entityFmLabel);
        }

        if(containerInfo.getEntityValue() != null) {
            label.setLength(0);
            label.append(" wartość: ");
            label.append(containerInfo.getEntityValue());
            TextView entityValueLabel = new TextView(_context);
            entityValueLabel.setText(label);
            layout.addView(entityValueLabel);
        }

        // The standalone entity text takes the shaded header style itself and has no prefix, so it
        // acts as its own heading.
        if (containerInfo.getEntity() != null) {
            TextView entityLabel = new TextView(_context);
            entityLabel.setText(containerInfo.getEntity());
            entityLabel.setBackgroundColor(Color.parseColor("#AEBAD4"));
            layout.addView(entityLabel);
        }

        // Shown last; the flag string is printed exactly as stored.
        if (containerInfo.getIsBusinessConfigurationOn() != null) {
            label.setLength(0);
            label.append(" konfigurowalny: ");
            label.append(containerInfo.getIsBusinessConfigurationOn());
            TextView entityTypeLabel = new TextView(_context);
            entityTypeLabel.setText(label);
            layout.addView(entityTypeLabel);
        }


        return layout;
    }

    /**
     * An IOException is logged and not rethrown. Returns true only when the file was written, so
     * the caller shows its "saved" toast only then.
     */
    private boolean saveToFile(String nameFile, String answer) {
        // Writes to the root of external storage. Opening the FileOutputStream creates the file or
        // truncates an existing one, so a second save for the same repository replaces the earlier
        // content.
        File path = Environment.getExternalStorageDirectory();
        File myfile = new File(path, nameFile);
        FileOutputStream myfileOutputStream = null;
        byte[] input;
        boolean result = false;

        try {
            myfileOutputStream = new FileOutputStream(myfile);
            if(!myfile.exists()) {
                myfile.createNewFile();
            }

            // String.getBytes() encodes with the platform default charset.
            input = answer.getBytes();
            myfileOutputStream.write(input);

            myfileOutputStream.close();
            result = true;
        } catch (IOException e) {
            Log.d("Błąd zapisu do pliku", e.toString());
        } finally {
            // Closes the stream even when the write throws. After the close inside the try, this
            // second close has no further effect, per the Closeable contract.
            if (myfileOutputStream != null) {
                try {
                    myfileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }
}

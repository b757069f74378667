package com.valrenex.tokknox.calendar;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.TokKnoxActivity;

import org.apache.commons.lang3.StringUtils;

/**
 * Lets the user pick a string entered before, or enter a new one, which is then remembered. The
 * strings are kept by the content provider at the URI in the "Extras.dataCategory" extra, in the
 * column named by "Extras.dataName". The layout ("Extras.layoutResId") holds an app bar, the
 * saved strings list, the new string field and its button. The choice is returned in
 * "Extras.chosenString".
 */
public class AutoSavedStringsActivity extends TokKnoxActivity {
    private Uri dataUri;
    private String dataName;
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        setContentView(intent.getIntExtra("Extras.layoutResId", 0));
        setUpAppBar(R.id.appBar);
        setTitle(intent.getIntExtra("Extras.activityTitleResId", 0));
        dataUri = Uri.parse(intent.getStringExtra("Extras.dataCategory"));
        dataName = intent.getStringExtra("Extras.dataName");

        cursor = getContentResolver().query(dataUri, new String[] { "_id", dataName }, null, null,
                dataName + " COLLATE NOCASE");
        ListView savedStrings = (ListView) findViewById(R.id.savedStrings);
        savedStrings.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[] { dataName }, new int[] { android.R.id.text1 }, 0));
        savedStrings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(((TextView) view).getText().toString());
            }
        });

        final EditText newString = (EditText) findViewById(R.id.newString);
        findViewById(R.id.useNewString).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = newString.getText().toString().trim();
                if (StringUtils.isNotEmpty(s)) {
                    // Remembered for the next time; a string saved before is kept once
                    ContentValues values = new ContentValues();
                    values.put(dataName, s);
                    getContentResolver().insert(dataUri, values);
                    choose(s);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        cursor.close();
        super.onDestroy();
    }

    private void choose(String s) {
        setResult(RESULT_OK, new Intent().putExtra("Extras.chosenString", s));
        finish();
    }
}

package com.talvotra.fixi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.models.ModelFixiIssue;

import java.util.ArrayList;

/**
 * Shows the reported issues near the new report ("EXTRA_IMC_UTILS"). Reporting anyway returns
 * 2565; a duplicate opens its details, whose change (1550) is handed back.
 */
public class ActivityDuplicateIssues extends BaseActivity {
    private ArrayList<ModelFixiIssue> duplicateIssues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_issues);
        initializeActionBar();
        duplicateIssues = getIntent().getParcelableArrayListExtra("EXTRA_IMC_UTILS");
        ArrayList<String> rows = new ArrayList<String>();
        for (ModelFixiIssue issue : duplicateIssues) {
            rows.add(issue.getTitle() + "\n" + issue.getAddress());
        }
        ListView lstDuplicateIssues = (ListView) findViewById(R.id.lstDuplicateIssues);
        lstDuplicateIssues.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        lstDuplicateIssues.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("EXTRA_IMCISSUEUTILS", duplicateIssues.get(position));
                loadActivityForResult(ActivityDuplicateIssues.this, IssueDetailActivity.class, 0, bundle);
            }
        });
        findViewById(R.id.btnReportAnyway).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(2565);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1550) {
            setResult(resultCode, data);
        }
    }
}

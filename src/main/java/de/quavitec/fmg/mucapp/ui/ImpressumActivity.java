/*
 * Builds the impressum screen from data read synchronously from ImpressumProviderImpl in
 * onCreateBeforeActionBar. displayData turns each content section into an inflated block with a
 * title. Inside each block it adds one inflated row per information entry, with header and text,
 * and all blocks go under impressumInclude.
 */
package de.quavitec.fmg.mucapp.ui;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.Impressum;
import de.quavitec.fmg.mucapp.model.ImpressumContent;
import de.quavitec.fmg.mucapp.model.InformationContent;
import de.quavitec.fmg.mucapp.provider.ImpressumProvider;
import de.quavitec.fmg.mucapp.provider.ImpressumProviderImpl;

public class ImpressumActivity extends MainActivity {
    
    private LinearLayout mIncludeView;
    private ImpressumProvider mProvider;
    private Impressum mImpressum;
    
    @Override
    public void onCreateBeforeActionBar(Bundle savedInstanceState) {
        setContentView(R.layout.impressum);
        mIncludeView = (LinearLayout)findViewById(R.id.impressumInclude);
        mProvider = ImpressumProviderImpl.getInstance(this);
        mImpressum = mProvider.getImpressum();
        displayData();
        
    }
    
    public void displayData(){

        // Without an impressum the container is left as the layout defines it.
        if(mImpressum == null) { 
            return;
        }


        // Clearing first means a repeated call replaces the blocks rather than appending a second
        // copy.
        mIncludeView.removeAllViews();

        if(mImpressum.getContents()!= null) {

            for(ImpressumContent impressumContent : mImpressum.getContents()) {

                LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.general_impressum_content, null);
                // The section view is added before it is filled. Only non-null titles, headers and
                // texts are set, so null fields keep whatever text the row layout defines.
                mIncludeView.addView(layout);

                TextView impressumContentTitle = (TextView)layout.findViewById(R.id.impressumContentTitle);
                if(impressumContent.getContentTitle() != null) {
                    impressumContentTitle.setText(impressumContent.getContentTitle());
                }

                // This section's rows go into its own infoContentInclude container, not into the
                // outer one.
                LinearLayout inputLayout = (LinearLayout)layout.findViewById(R.id.infoContentInclude);

                if(impressumContent.getContents() != null) {
                    
                    for(InformationContent infoContent : impressumContent.getContents()) {
                        
                        LinearLayout infoContentLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.general_information_content_no_line, null);
                        inputLayout.addView(infoContentLayout);

                        TextView header = (TextView)infoContentLayout.findViewById(R.id.infoTitle);
                        if(infoContent.getHeader() != null) {
                            header.setText(infoContent.getHeader());
                        }

                        TextView content = (TextView)infoContentLayout.findViewById(R.id.textContent);
                        if(infoContent.getText() != null) {
                            content.setText(infoContent.getText());
                        }
                    }
                }
            }
        }

    }
}

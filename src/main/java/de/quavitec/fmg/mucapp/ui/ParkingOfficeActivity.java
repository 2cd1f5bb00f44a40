package de.quavitec.fmg.mucapp.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.ParkingOffice;
import de.quavitec.fmg.mucapp.provider.ParkingDataProvider;
import de.quavitec.fmg.mucapp.provider.ParkingDataProviderImpl;
import de.quavitec.fmg.mucapp.ui.util.ContactView;
import de.quavitec.fmg.mucapp.ui.util.OpeningHoursView;

public class ParkingOfficeActivity extends MainActivity {

    /** Provider for needed data */
    private ParkingDataProvider mDataProvider;
    
    /** GUI item to show office name */
    private TextView mParkOffice;
    /** GUI item to show office description */
    private TextView mParkOfficeDescription;
    /** GUI item to show office location */
    private TextView mLocationContent;
    /** Include contact infos */
    private ContactView mContactView;
    /** The office's infos */
    private ParkingOffice mParkingOffice;
    /** Include opening hours view */
    private OpeningHoursView mOpeningHoursView;

    @Override
    public void onCreateBeforeActionBar(Bundle savedInstanceState) {
        setContentView(R.layout.parking_office);
        
        // Extract elements to fillData in
        mParkOffice = (TextView) findViewById(R.id.parkingOffice);
        mParkOfficeDescription = (TextView) findViewById(R.id.description);
        mLocationContent = (TextView) findViewById(R.id.locationContent);
        View root = findViewById(R.id.contactInclude);
        mContactView = new ContactView();
        mContactView.init(root);
        
        View openingHoursRoot = findViewById(R.id.openingHoursInclude);
        mOpeningHoursView = new OpeningHoursView();
        mOpeningHoursView.init(openingHoursRoot);
        
        // Get the data
        mDataProvider = ParkingDataProviderImpl.getInstance(this);
        mParkingOffice = mDataProvider.getParkingOffice();
        
        // Display it
        displayData();
    }
    
    /** Displays all parking office specific data */
    public void displayData() {
        if (mParkingOffice != null) {
            if (mParkingOffice.getName() != null) {
                mParkOffice.setText(mParkingOffice.getName());
            }
            if (mParkingOffice.getDescription() != null) {
                mParkOfficeDescription.setText(mParkingOffice.getDescription());
            }
            if (mParkingOffice.getLocation() != null) {
                mLocationContent.setText(mParkingOffice.getLocation());
            }
            // set contact, opening hours view
            mContactView.setContactInfos(mParkingOffice.getContactInfo());
            mOpeningHoursView.setOpeningHours(mParkingOffice.getOpeningHours());
        }
    }
}

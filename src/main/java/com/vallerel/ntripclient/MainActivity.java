/*
 * Runs the main screen of an NTRIP client: it starts and binds NTRIPService, talks to it through a
 * pair of Messengers, and shows fix, status, byte counts and a scrolling log. Each status message
 * from the service fills the Current* position fields through IncomingHandler, and
 * ParseCurrentPosition then redraws whichever one of four premium panels is visible: grade
 * control, tape measure, grid navigation or A-B line. Panel settings live in SharedPreferences;
 * onResume reloads them and the long-click dialog chains edit fields and write them back through
 * the Save*Settings helpers. A billing subscription or an unlock code sets
 * mSubscribedToPremiumFeatures, which gates moving from the log to any panel. onCreate must find
 * every view before restoreMe and CheckIfServiceIsRunning touch them.
 */
package com.vallerel.ntripclient;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.Shape;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Implements SensorEventListener so grid navigation display mode 3 can follow the device's
 * orientation sensor, and PurchasesUpdatedListener so the BillingClient built in onCreate reports
 * purchase changes back to this activity.
 */
public class MainActivity extends Activity implements SensorEventListener, PurchasesUpdatedListener {

    /**
     * The A-B line panel reuses textABLineXY and textABLineNorthing as the two sides of the
     * steering correction: ParseCurrentPosition fills one and clears the other depending on the
     * sign of the correction.
     */
    TextView textFix, textInfo1, textInfo2, textInfo3, textInfo4, textLog, textBytes,
            textGradeControl, textTapeMeasureL, textTapeMeasureR,
            textGridNavXY, textGridNavNorthing, textGridNavDist,
            textABLineXY, textABLineNorthing, textABLineDist;
    Button btnService;
    ImageView mLogoImage, imgSettingsIcon, imgMountPointsIcon,
            imgArrowDown, imgArrowUp,
            imgABLine,
            imgGridNav;
    /**
     * The field shares its name with the widget class; references such as ProgressBar.setProgress
     * resolve to this field. Its progress wraps at 4096 bytes in IncomingHandler case 4.
     */
    ProgressBar ProgressBar;
    RelativeLayout rlLog, rlGradeControl, rlGridNav, rlABLine;

    /** In-app Purchased libs **/
    //Variable que almacena el valor true y false para saber si el usuario ha adquirido la solución premium.
    boolean mSubscribedToPremiumFeatures = false;
    /**
     * Display units for every premium readout and dialog: 0 selects metres, 1 decimal feet, and
     * any other value feet and inches. onResume reads it from a string preference with default
     * "1". Stored values stay in metres whatever the setting.
     */
    int PremiumUnits = 0;
    /**
     * GradeControl_AllowSlope switches grade control between a flat target at the A point
     * elevation and a sloped plane through A that rises along GradeControl_BPointHeading.
     */
    boolean PremiumEnableGradeControl = false, GradeControl_AllowSlope = false;
    double GradeControl_APointLatitude = 0, GradeControl_APointLongitude = 0;
    /**
     * Elevations and the vertical offset are metres, slope is percent and heading is degrees. The
     * deadband and full-size values are metres after onResume divides the user's preference by
     * 100, so the defaults 0.01 and 0.3 match preference values of "1" and "30".
     */
    float GradeControl_APointElevation = 0, GradeControl_BPointHeading = 0, GradeControl_BPointSlope = 0, GradeControl_VerticalOffset = 0, GradeControl_ArrowDeadband = 0.01f, GradeControl_ArrowFullSize = 0.3f;
    boolean PremiumEnableTapeMeasure = false, TapeMeasure_DisplayNEZ = false;
    double TapeMeasure_APointLatitude = 0, TapeMeasure_APointLongitude = 0;
    float TapeMeasure_APointElevation = 0;
    boolean PremiumEnableGridNav = false;
    /**
     * Spacings are metres along the grid axes and GridNav_Heading is the grid's rotation in
     * degrees; onResume and the spacing dialogs never leave a spacing below 0.1.
     */
    double GridNav_APointLatitude = 0, GridNav_APointLongitude = 0, GridNav_Heading = 0, GridNav_SpacingX = 10, GridNav_SpacingY = 10;
    boolean GridPatternHexagon = false;
    int GridNavDisplayType = 0;//0=Northing/Easting, 1=Arrow North, 2=Arrow heading, 3=Arrow compass
    /**
     * Azimuth in whole degrees from the orientation sensor, written by onSensorChanged and only
     * used when GridNavDisplayType is 3.
     */
    float currentDeviceHeading = 0;
    /**
     * Guards ActivateMagnetometer and DeactivateMagnetometer so the sensor listener is registered
     * at most once and unregistered only when it was registered.
     */
    boolean MagnetometerActivated = false;
    boolean PremiumEnableABLine = false;
    double ABLine_APointLatitude = 0, ABLine_APointLongitude = 0, ABLine_Heading = 0, ABLine_Spacing = 10;
    /**
     * Latest position from the service, overwritten by each status message in IncomingHandler case
     * 3 before ParseCurrentPosition runs. The dialogs' "Use Current Location" buttons copy these
     * values, so until a status arrives they hold zeros.
     */
    double CurrentLatitude = 0, CurrentLongitude = 0, CurrentVehicleHeading = 0, CurrentSpeed = 0;
    float CurrentElevation = 0;
    private SensorManager mSensorManager;
    /**
     * Read in onResume; when true the window keeps the screen-on flag, which onDestroy clears
     * again.
     */
    private Boolean KeepScreenOn = false;
    /**
     * Default-locale formatter used only for the received byte count, so grouping separators
     * follow the device locale.
     */
    DecimalFormat df = new DecimalFormat();
    LinearLayout llTapeMeasure;
    /**
     * False only when the white theme is chosen in onCreate; the grid and A-B arrows use it to
     * pick a colour that contrasts with the background.
     */
    boolean BackgroundIsDark = true;
    ScrollView svLog;
    /**
     * While true LogMessage drops every line; long-clicking the log toggles it, and
     * textLog_setText clears it whenever the whole log is replaced.
     */
    boolean SuspendLogAppend = false;
    /**
     * Set as soon as bindService is called, before the connection completes, so outMessenger can
     * still be null while this is true; every send checks both.
     */
    boolean mIsBound;
    final Messenger inMessenger = new Messenger(new IncomingHandler(this));//Messenger handed to the service so it can send messages back to this activity.
    private Messenger outMessenger = null;//Used to send messages to NTRIPService
    /**
     * Once connected, the client registers first with code 1 carrying replyTo, so the service has
     * the inbound Messenger before codes 3 and 7 are sent. IncomingHandler handles those same two
     * codes as a status update and a full log replacement.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {// Class for interacting with the main interface of the service.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been established, giving us the object we can use to interact with the service.
            outMessenger = new Messenger(service);
            try {
                Message msg = Message.obtain(null, 1);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);//register this client with the service
                // A RemoteException on any send skips the sends after it, since all three share
                // one try block.
                msg = Message.obtain(null, 3, 0, 0);
                outMessenger.send(msg);
                msg = Message.obtain(null, 7, 0, 0);
                outMessenger.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it.
            }
        }
        // Clearing outMessenger makes every later send skip through its null check until the
        // service connects again.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected - process crashed.
            outMessenger = null;
        }
    };

    /**
     * Replaces the whole log (IncomingHandler case 7) and resumes appending, so a pause set by
     * long-click ends whenever the service pushes a full log.
     */
    void textLog_setText(String str){
        SuspendLogAppend=false;
        textLog.setText(str);
        // Posting the scroll defers it until after the new text has been laid out; scrolling at
        // once would use the old content height and stop short of the bottom.
        svLog.post(() -> svLog.fullScroll(View.FOCUS_DOWN));
    }

    //If all client threads have stopped running, do unbind, and stop the NTRIP service.
    void informOfServiceThreadSuicide() {
        // Called when the service reports it is stopping (handler case 0): unbinds, stops the
        // service and logs the stop, the same end state as pressing Disconnect.
        doUnbindService();
        stopService(new Intent(MainActivity.this, NTRIPService.class));
        LogMessage(getString(R.string.service_stopped));
    }

    /** Android lifecycle **/

    private BillingClient billingClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, and both come before
        // super.onCreate's view work here, so the window has no title bar.
        setTitle(R.string.app_name_long);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//comment to get titlebar
        super.onCreate(savedInstanceState);

        // Generate UUID to identify this device.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // An empty string means no UUID has been stored yet; one is generated once, lower-cased
        // and kept for every later launch.
        String UUID = prefs.getString("UUID", "");
        if (UUID.length() == 0) {
            UUID = java.util.UUID.randomUUID().toString().toLowerCase();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("UUID", UUID);
            editor.apply();
        }

        // Set the theme to white or black.
        String theme = prefs.getString("backgroundcolor", "black");
        // setTheme has to run before setContentView below, so the layout inflates with the chosen
        // theme.
        if (theme.equals("white")) {
            setTheme(R.style.Theme_White);
            BackgroundIsDark = false;
        } else {
            setTheme(R.style.Theme_Black);
        }

        setContentView(R.layout.main);

        // When the activity is opened from the launcher while a task already holds it, this copy
        // finishes at once instead of stacking a second main screen. The early return leaves every
        // view field and billingClient unset, which onDestroy has to tolerate.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        //allows you to use mSensorManager.getSystemService to get compass
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        btnService = findViewById(R.id.btnService);

        textFix = findViewById(R.id.textFix);
        textFix.setText(getString(R.string.disconnected));
        textInfo1 = findViewById(R.id.textInfo1);
        textInfo1.setText("");
        textInfo2 = findViewById(R.id.textInfo2);
        textInfo2.setText("");
        textInfo3 = findViewById(R.id.textInfo3);
        textInfo3.setText("");
        textInfo4 = findViewById(R.id.textInfo4);
        textInfo4.setText("");

        textLog = findViewById(R.id.textLog);
        svLog = findViewById(R.id.svLog);
        // The log starts with only the version line; CheckIfServiceIsRunning compares the log
        // length against a short threshold to tell whether more than this has been written.
        textLog.setText(SetDefaultStatusText());

        ProgressBar = findViewById(R.id.progressbar);
        ProgressBar.setVisibility(View.INVISIBLE);
        textBytes = findViewById(R.id.textBytes);
        mLogoImage = findViewById(R.id.logo_image);
        imgSettingsIcon = findViewById(R.id.SettingsIcon);
        imgMountPointsIcon = findViewById(R.id.MountpointsIcon);

        rlLog = findViewById(R.id.RelativeLayoutLog);

        rlGradeControl = findViewById(R.id.RelativeLayoutGradeControl);
        textGradeControl = findViewById(R.id.textGradeControl);
        imgArrowDown = findViewById(R.id.img_arrow_red);
        imgArrowUp = findViewById(R.id.img_arrow_blue);

        llTapeMeasure = findViewById(R.id.LinearLayoutTapeMeasure);
        textTapeMeasureL = findViewById(R.id.textTapeMeasureL);
        textTapeMeasureR = findViewById(R.id.textTapeMeasureR);

        rlGridNav = findViewById(R.id.RelativeLayoutGridNav);
        textGridNavXY = findViewById(R.id.textGridNavXY);
        textGridNavNorthing = findViewById(R.id.textGridNavNorthing);
        textGridNavDist = findViewById(R.id.textGridNavDist);
        imgGridNav = findViewById(R.id.img_grid_compass);

        rlABLine = findViewById(R.id.RelativeLayoutABLine);
        textABLineXY = findViewById(R.id.textABLineXY);
        textABLineNorthing = findViewById(R.id.textABLineNorthing);
        textABLineDist = findViewById(R.id.textABLineDist);
        imgABLine = findViewById(R.id.img_ABLine_compass);

        // All premium panels start hidden so the log is the only visible panel; restoreMe may then
        // reveal the one saved before a recreation.
        rlGradeControl.setVisibility(View.GONE);
        llTapeMeasure.setVisibility(View.GONE);
        rlGridNav.setVisibility(View.GONE);
        rlABLine.setVisibility(View.GONE);

        // Set up GUI listeners.
        btnService.setOnClickListener(v -> ListenerBtnService());
        textInfo1.setOnClickListener(v -> ListenerToggleLogMessageType());
        textInfo2.setOnClickListener(v -> ListenerToggleLogMessageType());
        imgSettingsIcon.setOnClickListener(v -> EditPreferences());
        imgMountPointsIcon.setOnClickListener(v -> PickAMountPoint());
        // A click on any panel, or on the log, advances to the next enabled panel through
        // ShowNextPremiumFeature, so the panels form one cycle.
        rlLog.setOnClickListener(v -> ShowNextPremiumFeature());
        textLog.setOnClickListener(v -> ShowNextPremiumFeature());
        rlGradeControl.setOnClickListener(v -> ShowNextPremiumFeature());
        llTapeMeasure.setOnClickListener(v -> ShowNextPremiumFeature());
        rlGridNav.setOnClickListener(v -> ShowNextPremiumFeature());
        rlABLine.setOnClickListener(v -> ShowNextPremiumFeature());
        // Each long-click handler returns true to consume the event, so a long press opens the
        // settings dialogs without also triggering the click that cycles panels.
        rlLog.setOnLongClickListener(v -> {
            ListenerLongClickLog();
            return true;
        });
        textLog.setOnLongClickListener(v -> {
            ListenerLongClickLog();
            return true;
        });
        rlGradeControl.setOnLongClickListener(v -> {
            ListenerLongClickGradeControl();
            return true;
        });
        llTapeMeasure.setOnLongClickListener(v -> {
            ListenerLongClickTapeMeasure();
            return true;
        });
        rlGridNav.setOnLongClickListener(v -> {
            ListenerLongClickGridNav();
            return true;
        });
        rlABLine.setOnLongClickListener(v -> {
            ListenerLongClickABLine();
            return true;
        });



        // Recover previous state.
        restoreMe(savedInstanceState);

        // Make sure, if we were connected to the service, to recover that state.
        CheckIfServiceIsRunning();

        // An unlock code accepted by Constants.IsUnlockCodeValid grants premium without billing;
        // the flag is never set back to false anywhere in this class.
        if (Constants.IsUnlockCodeValid(getBaseContext())) {
            mSubscribedToPremiumFeatures = true;
            mLogoImage.setImageResource(R.drawable.footer_ld_premium);
            Log.d("IsUnlockCodeValid", "IsUnlockCodeValid is valid.");
        }
        // setListener(this) routes purchase changes to onPurchasesUpdated; enablePendingPurchases
        // lets handlePurchases receive purchases still in the PENDING state.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();

        // The connection is asynchronous; existing subscriptions are only queried once setup
        // reports OK. onResume queries again whenever the client is ready.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.d("onBillingSetupFinished", "OK.");
                    // The query's own result code is ignored and the list goes straight to
                    // handlePurchases, which simply loops over an empty list.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult1, list) -> handlePurchases(list));
                }
            }
            @Override
            public void onBillingServiceDisconnected() {}
        });

    }


    /**
     * Called by the BillingClient after a purchase flow. OK with a list grants through
     * handlePurchases, ALREADY_OWNED re-queries existing subscriptions, and a cancel shows a short
     * toast. Any other result, including OK with a null list, shows an error toast with the debug
     * message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d("onPurchasesUpdated", "OK.");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Item is already owned, so query the existing purchases.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult1, list) -> handlePurchases(list));
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle Purchase canceled
            Toast.makeText(getApplicationContext(), "Purchase Canceled", Toast.LENGTH_SHORT).show();
        } else {
            // Handle any other error msgs
            Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Acknowledgement callback used by handlePurchases; on success it sets the premium flag and
     * logo again. handlePurchases has already granted premium by then, so this changes nothing
     * visible.
     */
    AcknowledgePurchaseResponseListener ackPurchase = billingResult -> {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            //if purchase is acknowledged
            //Grant entitlement to the user.
            mSubscribedToPremiumFeatures = true;
            mLogoImage.setImageResource(R.drawable.footer_ld_premium);
        }
    };

    /**
     * Grants premium for any purchase of the "premium_features" product that is PURCHASED and
     * carries a valid signature, then acknowledges it if needed. Other products are ignored and
     * the flag is never revoked here. The first signature failure returns, so later purchases in
     * the list are not examined.
     */
    void handlePurchases(List<Purchase> purchases) {
        Log.d("handlePurchases", "Start");
        for (Purchase purchase : purchases) {
            //if item is purchased
            if (purchase.getSkus().contains("premium_features".toLowerCase(Locale.ROOT)) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Verify Valid Signature
                if(!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    // Invalid purchase
                    // show error to user
                    Toast.makeText(getApplicationContext(), "Error : invalid Purchase", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Grant Premium.
                mSubscribedToPremiumFeatures = true;
                mLogoImage.setImageResource(R.drawable.footer_ld_premium);
                Log.d("onPurchasesUpdated", "SKU_PREMIUM_FEATURES is true.");

                //if purchase is not acknowledged
                if (!purchase.isAcknowledged()) {
                    Log.d("handlePurchases", "purchase not Acknowledged");
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
                }
                continue;
            }
            else if (purchase.getSkus().contains("premium_features".toLowerCase(Locale.ROOT)) && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Toast.makeText(getApplicationContext(), "Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
                continue;
            }
            else if (purchase.getSkus().contains("premium_features".toLowerCase(Locale.ROOT)) && purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                Toast.makeText(getApplicationContext(), "Purchase Status Unknown", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Checks the purchase JSON against the key in Constants.BASE64_PUBLIC_KEY; an invalid key
     * specification surfaces as IOException and is reported as an invalid signature.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            String base64Key = Constants.BASE64_PUBLIC_KEY;

            return verifyPurchase(base64Key, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Any empty argument is rejected before decoding, so an empty key or signature counts as
     * invalid rather than raising an error.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||  TextUtils.isEmpty(signature)) {
           return false;
        }

        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    /**
     * The key string is Base64 of an X.509 SubjectPublicKeyInfo structure, which
     * X509EncodedKeySpec turns into an RSA public key.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            // A key that decodes but is not a valid RSA key becomes an IOException, which
            // verifyValidSignature turns into false.
            String msg = "Invalid key specification: " + e;
            throw new IOException(msg);
        }
    }

    /**
     * Decodes the Base64 signature and checks it with SHA1withRSA over the signed data's bytes in
     * the platform default charset. Malformed Base64, a wrong key type or a signature failure all
     * return false.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        Signature sig;
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (sig.verify(signatureBytes)) {
            return true;
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException | SignatureException e) {
            return false;
        }
        // Reached when sig.verify returns false, so a well-formed but non-matching signature is
        // simply rejected.
        return false;
    }

    /**
     * Builds the first log line from the installed package's version name, with "?" if the package
     * lookup fails.
     */
    private String SetDefaultStatusText(){
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return ("Version: " + pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e){
            return "Version: ?";
        }
    }

    /**
     * Runs on every return to the screen, including after EditPreferences, so any setting changed
     * there takes effect here: purchases are re-checked, all panel settings reloaded, the info
     * rows shown or hidden, and the service asked to refresh the GUI.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(billingClient.isReady()) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, list) -> handlePurchases(list));
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        KeepScreenOn = prefs.getBoolean("keepscreenon", false);

        // Units are stored as a string preference, so they are parsed to int here; the default "1"
        // means decimal feet.
        PremiumUnits = Integer.parseInt(prefs.getString("PremiumUnits", "1"));
        PremiumEnableGradeControl = prefs.getBoolean("PremiumEnableGradeControl", false);
        GradeControl_AllowSlope = (prefs.getString("GradeControl_AllowSlope", "0").equals("1"));
        // SharedPreferences has no double type, so each double is stored as its raw IEEE bits in a
        // long and rebuilt with longBitsToDouble; the default bits of 0 give 0.0. The
        // Save*Settings methods write these keys the same way.
        GradeControl_APointLatitude = Double.longBitsToDouble(prefs.getLong("GradeControl_APointLatitude", Double.doubleToRawLongBits(0)));
        GradeControl_APointLongitude = Double.longBitsToDouble(prefs.getLong("GradeControl_APointLongitude", Double.doubleToRawLongBits(0)));
        GradeControl_APointElevation = prefs.getFloat("GradeControl_APointElevation", 0);
        GradeControl_BPointHeading = prefs.getFloat("GradeControl_BPointHeading", 0);
        GradeControl_BPointSlope = prefs.getFloat("GradeControl_BPointSlope", 0);
        GradeControl_VerticalOffset = prefs.getFloat("GradeControl_VerticalOffset", 0);
        // The preference is in hundredths: "1" becomes 0.01 m, and a zero or negative entry falls
        // back to 0.01 so the deadband never disappears.
        GradeControl_ArrowDeadband = Float.parseFloat(prefs.getString("GradeControl_ArrowDeadband", "1"))/100;
        if(GradeControl_ArrowDeadband <= 0){GradeControl_ArrowDeadband = (float)0.01;}
        // The default "30" becomes 0.3 m. The fallback keeps the arrow divisions in
        // ParseCurrentPosition from dividing by zero.
        GradeControl_ArrowFullSize = Float.parseFloat(prefs.getString("GradeControl_ArrowFullSize", "30"))/100;
        if(GradeControl_ArrowFullSize <= 0){GradeControl_ArrowFullSize = (float)0.3;}

        PremiumEnableTapeMeasure = prefs.getBoolean("PremiumEnableTapeMeasure", false);
        TapeMeasure_DisplayNEZ = (prefs.getString("TapeMeasure_DisplayMode", "0").equals("1"));
        // Sets the label column for tape measure: three lines for easting/northing/Z or four for
        // distance/heading/elevation/slope. ParseCurrentPosition fills the value column with the
        // same number of lines.
        if(TapeMeasure_DisplayNEZ){
            textTapeMeasureL.setText("Easting=\nNorthing=\nZ=");
        } else {
            textTapeMeasureL.setText("Distance=\nHeading=\nElevation=\nSlope=");
        }
        TapeMeasure_APointLatitude = Double.longBitsToDouble(prefs.getLong("TapeMeasure_APointLatitude", Double.doubleToRawLongBits(0)));
        TapeMeasure_APointLongitude = Double.longBitsToDouble(prefs.getLong("TapeMeasure_APointLongitude", Double.doubleToRawLongBits(0)));
        TapeMeasure_APointElevation = prefs.getFloat("TapeMeasure_APointElevation", 0);

        PremiumEnableGridNav = prefs.getBoolean("PremiumEnableGridNav", false);
        GridNav_APointLatitude = Double.longBitsToDouble(prefs.getLong("GridNav_APointLatitude", Double.doubleToRawLongBits(0)));
        GridNav_APointLongitude = Double.longBitsToDouble(prefs.getLong("GridNav_APointLongitude", Double.doubleToRawLongBits(0)));
        GridNav_Heading = Double.longBitsToDouble(prefs.getLong("GridNav_Heading", Double.doubleToRawLongBits(0)));
        GridNav_SpacingX = Double.longBitsToDouble(prefs.getLong("GridNav_SpacingX", Double.doubleToRawLongBits(10)));
        GridNav_SpacingY = Double.longBitsToDouble(prefs.getLong("GridNav_SpacingY", Double.doubleToRawLongBits(10)));
        // Spacings below 0.1 fall back to 10, so the grid divisions stay finite. The spacing
        // dialogs apply the same floor to typed values.
        if(GridNav_SpacingX<0.1){GridNav_SpacingX=10.0;}
        if(GridNav_SpacingY<0.1){GridNav_SpacingY=10.0;}
        GridPatternHexagon = (prefs.getString("GridNav_Pattern", "0").equals("1"));
        // Reset to 0 first, then only the exact strings "1" to "3" select an arrow mode, so any
        // other stored value means northing/easting.
        GridNavDisplayType=0;
        if(prefs.getString("GridNav_DisplayMode", "0").equals("1")){GridNavDisplayType=1;}
        if(prefs.getString("GridNav_DisplayMode", "0").equals("2")){GridNavDisplayType=2;}
        if(prefs.getString("GridNav_DisplayMode", "0").equals("3")){GridNavDisplayType=3;}
        // onPause always unregisters the sensor, so mode 3 registers it again here on every
        // resume; no other mode registers the sensor.
        if(PremiumEnableGridNav && GridNavDisplayType==3){ActivateMagnetometer();}

        PremiumEnableABLine = prefs.getBoolean("PremiumEnableABLine", false);
        ABLine_APointLatitude = Double.longBitsToDouble(prefs.getLong("ABLine_APointLatitude", Double.doubleToRawLongBits(0)));
        ABLine_APointLongitude = Double.longBitsToDouble(prefs.getLong("ABLine_APointLongitude", Double.doubleToRawLongBits(0)));
        ABLine_Heading = Double.longBitsToDouble(prefs.getLong("ABLine_Heading", Double.doubleToRawLongBits(0)));
        ABLine_Spacing = Double.longBitsToDouble(prefs.getLong("ABLine_Spacing", Double.doubleToRawLongBits(10)));
        // Same 0.1 floor as the grid spacings: a smaller line spacing becomes 10 m, which keeps
        // the pass-number division finite.
        if(ABLine_Spacing<0.1){ABLine_Spacing=10.0;}

        // Rows 3 and 4 appear only when the user asked for them and the receiver connection is
        // bluetooth or tcp; with any other connection they stay hidden.
        boolean Show34 = prefs.getBoolean("showinfo3and4", false);
        if (Show34) {//user showing info 3+4 (bluetooth/com stats)
            if (!prefs.getString("receiverconnection", "").equals("bluetooth") && !prefs.getString("receiverconnection", "").equals("tcp")) {
                Show34 = false; //receiver connection not bluetooth or tcp, so just hide
            }
            else {
                Show34=true;
            }
        }
       // RelativeLayout5 holds the third and fourth info rows and is hidden together with them.
       RelativeLayout RelativeLayout5 = findViewById(R.id.RelativeLayout5);
        TextView tv3 = findViewById(R.id.textInfo3);
        TextView tv4 = findViewById(R.id.textInfo4);
        if (Show34) {
            RelativeLayout5.setVisibility(View.VISIBLE);
            tv3.setVisibility(View.VISIBLE);
            tv4.setVisibility(View.VISIBLE);
        } else {
            tv3.setVisibility(View.GONE);
            tv4.setVisibility(View.GONE);
            RelativeLayout5.setVisibility(View.GONE);
        }

        //ask the service to update it's values for the GUI.
        if (mIsBound) {
            if (outMessenger!=null) {
                try {
                    Message msg = Message.obtain(null, 10, 0, 0);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);
                } catch (RemoteException e) {
                    // In this case the service has crashed before we could even do anything with it.
                }
            }
        }

        // The flag is only added here; turning the preference off does not clear it until
        // onDestroy.
        if (KeepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onPause() {
        // Stops orientation updates whenever the screen leaves the foreground; onResume turns them
        // back on for grid navigation mode 3.
        super.onPause();
        DeactivateMagnetometer();
    }

    /**
     * Saves the visible texts and which panel is shown so restoreMe can rebuild the screen after a
     * configuration change such as rotation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("textFix", textFix.getText().toString());
        outState.putString("textInfo1", textInfo1.getText().toString());
        outState.putString("textInfo2", textInfo2.getText().toString());
        outState.putString("textInfo3", textInfo3.getText().toString());
        outState.putString("textInfo4", textInfo4.getText().toString());
        outState.putString("btnServiceText", btnService.getText().toString());
        outState.putInt("ProgressBarValue", ProgressBar.getProgress());
        outState.putString("textLog", textLog.getText().toString());
        outState.putString("textBytes", textBytes.getText().toString());

        // Later checks overwrite earlier ones, but ShowNextPremiumFeature keeps at most one panel
        // visible, so one value results; 0 means the log.
        int DisplayThing=0;// 1=GradeControl, 2=TapeMeasure, 3=GridNav, 4=AB_Line, 0=log msgs.
        if(rlGradeControl.isShown()){DisplayThing=1;}
        if(llTapeMeasure.isShown()){DisplayThing=2;}
        if(rlGridNav.isShown()){DisplayThing=3;}
        if(rlABLine.isShown()){DisplayThing=4;}
        outState.putInt("DisplayThing", DisplayThing);
        outState.putString("textTapeMeasureL", textTapeMeasureL.getText().toString() );
    }

    /**
     * Restores the texts saved in onSaveInstanceState. A missing DisplayThing reads as 0, which
     * leaves the log visible.
     */
    private void restoreMe(Bundle state) {
        if (state!=null) {
            textFix.setText(state.getString("textFix"));
            textInfo1.setText(state.getString("textInfo1"));
            textInfo2.setText(state.getString("textInfo2"));
            textInfo3.setText(state.getString("textInfo3"));
            textInfo4.setText(state.getString("textInfo4"));
            btnService.setText(state.getString("btnServiceText"));
            ProgressBar.setProgress(state.getInt("ProgressBarValue"));
            textLog.setText(state.getString("textLog"));
            textBytes.setText(state.getString("textBytes"));
            // The restored log is usually taller than the view, so the scroll is posted to run
            // after layout and land on the newest lines.
            svLog.post(() -> svLog.fullScroll(View.FOCUS_DOWN));

            int DisplayThing=state.getInt("DisplayThing");
            if(DisplayThing==1){
                rlLog.setVisibility(View.GONE);
                rlGradeControl.setVisibility(View.VISIBLE);
            } else if(DisplayThing==2){
                rlLog.setVisibility(View.GONE);
                llTapeMeasure.setVisibility(View.VISIBLE);
            } else if(DisplayThing==3) {
                rlLog.setVisibility(View.GONE);
                rlGridNav.setVisibility(View.VISIBLE);
            } else if(DisplayThing==4){
                rlLog.setVisibility(View.GONE);
                rlABLine.setVisibility(View.VISIBLE);
            }
            textTapeMeasureL.setText(state.getString("textTapeMeasureL"));
        }
    }

    /**
     * Uses the service's static running state: if running, binds and hides the logo; otherwise the
     * button shows Connect and notifications are cancelled so none remain from an earlier run.
     */
    private void CheckIfServiceIsRunning() {
        if (NTRIPService.isRunning()) {
            doBindService();
            mLogoImage.setVisibility(View.GONE);
        } else {
            btnService.setText(getString(R.string.connect));
            if (textLog.length()>31){ // the log already has content, so keep the logo hidden.
                mLogoImage.setVisibility(View.GONE);
            }
            //Cancel any Android notifications.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancelAll();
        }
    }

    /** Android/GUI helpers  **/

    private void RequestPermissionLocation(){
        // Request code 901 matches both the service message code that triggers it (handler case
        // 901) and the case in onRequestPermissionsResult that reports the outcome.
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION}, 901);
    }

    private void RequestPermissionFileSave(){
        // Request code 902 pairs the same way for storage: handler case 902 triggers it and
        // onRequestPermissionsResult reports it.
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, 902);
    }

    /**
     * A cancelled request arrives with empty arrays and is treated as a denial; a grant only logs
     * a message, and the user has to retry the action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 901: // Location. If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //Permission granted
                    LogMessage( "Location Permission Granted. Try connecting again." );
                } else { //Permission denied
                    Toast.makeText(this, "Location Permission Denied!", Toast.LENGTH_SHORT).show();
                }
                break;
            case 902: // File save. If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //Permission granted
                    LogMessage( "Write Storage Permission Granted. Data can now be saved." );
                } else { //Permission denied
                    Toast.makeText(this, "Write Storage Permission Denied!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Menu
     **/

    // use onCreateOptionsMenu() to create the settings menu when first entering the activity
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 0 is Settings; onMenuItemSelected dispatches on these ids.
        MenuItem mnu1 = menu.add(0, 0, 0, "Settings");
        mnu1.setIcon(R.drawable.settings);
        mnu1.setAlphabeticShortcut('s');
        return true;
    }

    @Override//called every time the menu is shown
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Removing item 1 first means the conditional add below never produces a duplicate when
        // the menu is prepared again.
        menu.removeItem(1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String SourceTableRequest = prefs.getString("ntripsourcetable", "");
        // Data Streams appears only when the stored source table request is longer than six
        // characters.
        if (SourceTableRequest.length()>6){
            MenuItem mnu2 = menu.add(0, 1, 0, "Data Streams");//groupId, itemId, order, title
            mnu2.setIcon(R.drawable.mountpoint);
            mnu2.setAlphabeticShortcut('m');
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem selectedItem) {
        switch (selectedItem.getItemId()) {
            case 0: // 0 == "Settings"
                EditPreferences();
                return true;
            case 1: // 1 == "Data Streams"
                PickAMountPoint();
                return true;
        }
        return super.onMenuItemSelected(featureId, selectedItem);
    }

    /** - Activity onXX(...){} helpers. (Steps between Android Lifecycle steps) **/

    void EditPreferences() {
        // The premium flag travels as an extra so EditPreferences knows whether to offer premium
        // settings; changes made there are picked up in onResume.
        Intent i = new Intent(getBaseContext(), EditPreferences.class);
        i.putExtra("mSubscribedToPremiumFeatures", mSubscribedToPremiumFeatures);
        startActivity(i);// switch activities
    }

    /**
     * Also called by IncomingHandler case 11, when the service reports that mount points have
     * arrived.
     */
    void PickAMountPoint() {
        // for this call to work the class PickAMountPoint() must be declared as an <activity> in the AndroidManifest file
        Intent intent = new Intent(this, PickAMountPoint.class);
        startActivity(intent);
    }

    /**
     * The button's text is the connection state: if it reads Connect the service is started and
     * bound, otherwise any premium panel is swapped back to the log and the service is unbound and
     * stopped.
     */
    void ListenerBtnService() {
        mLogoImage.setVisibility(View.GONE); // hide log logo when toggling start/stop
        if (btnService.getText().toString().equals(getString(R.string.connect))) {
            LogMessage(getString(R.string.starting_service));
            //Start a persistent foreground service, which can keep going if the app is sent to the background.
            // Call startForegroundService on targets of API 26 (target API level>=26) and startService on others.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(MainActivity.this, NTRIPService.class));
            } else { // Before API level 26
                startService(new Intent(MainActivity.this, NTRIPService.class));
            }
            // doBindService also switches the button text to Disconnect, so the next press takes
            // the stop branch.
            doBindService();//binds in order to send messages.
        } else {
            if(rlGradeControl.isShown()){ShowStatusLog();}
            if(llTapeMeasure.isShown()){ShowStatusLog();}
            if(rlGridNav.isShown()){ShowStatusLog();}
            if(rlABLine.isShown()){ShowStatusLog();}

            // Unbinding first sends the unregister message while the service is still alive,
            // before stopService ends it.
            doUnbindService();
            stopService(new Intent(MainActivity.this, NTRIPService.class));
            LogMessage(getString(R.string.service_stopped));
        }
    }

    /**
     * Code 8 is only sent when the service is running, the log panel is visible and the connection
     * has completed; otherwise a tap on the first two info rows does nothing.
     */
    void ListenerToggleLogMessageType() {
        // Ask the service to toggle the type of log messages shown.
        if (btnService.getText().toString().equals(getString(R.string.connect))) {return;}// only allow if service is running
        if (rlLog.isShown() ){// and log is currently displayed
            if(outMessenger!=null){
                try {
                    Message msg = Message.obtain(null, 8, 0, 0);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);
                } catch (RemoteException e) {
                    // In this case the service has crashed before we could even do anything with it
                }
            }
        }
    }

    /**
     * Cycles log, grade control, tape measure, grid nav, A-B line and back to the log, skipping
     * disabled panels. Leaving the log needs a subscription, at least one enabled feature and a
     * fix text starting with RTK, FloatRTK, DGPS or WAAS. Without a subscription the tap does
     * nothing, and while disconnected no toast is shown.
     */
    void ShowNextPremiumFeature() {//A premium feature was selected, now show the next one in sequence
        //Order: log -> GradeControl -> TapeMeasure -> Grid Nav -> A-B Line -> log, skipping features that are not enabled.

        if (rlLog.isShown()){
            if(mSubscribedToPremiumFeatures) {
                if(PremiumEnableGradeControl || PremiumEnableTapeMeasure || PremiumEnableGridNav || PremiumEnableABLine){
                    // The fix text comes from the last status message, so leaving the log depends
                    // on the fix type the service reported last.
                    if(   (textFix.getText().toString().startsWith("RTK"))
                            || (textFix.getText().toString().startsWith("FloatRTK"))
                            || (textFix.getText().toString().startsWith("DGPS"))
                            || (textFix.getText().toString().startsWith("WAAS")) ){
                        // Entering grade control clears both arrows and shows "-----" until the
                        // next status message gives a fresh value.
                        if(PremiumEnableGradeControl){
                            imgArrowDown.setVisibility(View.GONE);
                            imgArrowUp.setVisibility(View.GONE);
                            textGradeControl.setText("-----");
                            rlLog.setVisibility(View.GONE);
                            rlGradeControl.setVisibility(View.VISIBLE);
                        } else if(PremiumEnableTapeMeasure){
                            rlLog.setVisibility(View.GONE);
                            llTapeMeasure.setVisibility(View.VISIBLE);
                        } else if(PremiumEnableGridNav){
                            rlLog.setVisibility(View.GONE);
                            rlGridNav.setVisibility(View.VISIBLE);
                        } else if(PremiumEnableABLine){
                            rlLog.setVisibility(View.GONE);
                            rlABLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(!textFix.getText().toString().startsWith("Disconnected")){
                            Toast.makeText(getApplicationContext(), "Premium Features require high-accuracy position data. (DGPS or RTK)", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if(!textFix.getText().toString().startsWith("Disconnected")){
                        Toast.makeText(getApplicationContext(), "No Premium Features Enabled", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if(rlGradeControl.isShown()){
            if(PremiumEnableTapeMeasure){
                rlGradeControl.setVisibility(View.GONE);
                llTapeMeasure.setVisibility(View.VISIBLE);
            } else if(PremiumEnableGridNav){
                rlGradeControl.setVisibility(View.GONE);
                rlGridNav.setVisibility(View.VISIBLE);
            } else if(PremiumEnableABLine){
                rlGradeControl.setVisibility(View.GONE);
                rlABLine.setVisibility(View.VISIBLE);
            } else {
                ShowStatusLog();
            }
        } else if(llTapeMeasure.isShown()){
            if(PremiumEnableGridNav){
                llTapeMeasure.setVisibility(View.GONE);
                rlGridNav.setVisibility(View.VISIBLE);
            } else if(PremiumEnableABLine){
                llTapeMeasure.setVisibility(View.GONE);
                rlABLine.setVisibility(View.VISIBLE);
            } else {
                ShowStatusLog();
            }
        } else if(rlGridNav.isShown()){
            if(PremiumEnableABLine){
                rlGridNav.setVisibility(View.GONE);
                rlABLine.setVisibility(View.VISIBLE);
            } else {
                ShowStatusLog();
            }
        } else {//probs just rlABLine being shown
            ShowStatusLog();
        }
    }

    /**
     * Hides whichever panel is visible and shows the log; if the log is already shown nothing
     * changes.
     */
    void ShowStatusLog(){
        if(rlGradeControl.isShown()){
            rlGradeControl.setVisibility(View.GONE);
            rlLog.setVisibility(View.VISIBLE);
        }
        if(llTapeMeasure.isShown()){
            llTapeMeasure.setVisibility(View.GONE);
            rlLog.setVisibility(View.VISIBLE);
        }
        if(rlGridNav.isShown()){
            rlGridNav.setVisibility(View.GONE);
            rlLog.setVisibility(View.VISIBLE);
        }
        if(rlABLine.isShown()){
            rlABLine.setVisibility(View.GONE);
            rlLog.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Distance/Direction functions
     **/
    // calculates the distance between two points using Vincenty's formulae.
    double getDistanceInMeters(final double lat1, final double lon1, double lat2, double lon2) {
        // a and b are the equatorial and polar radii in metres and f the flattening.
        double a = 6378137, b = 6356752.314245, f = 1 / 298.257223563; // WGS-84 ellipsoid params
        double L = Math.toRadians(lon2 - lon1);
        // Reduced latitudes map each geodetic latitude onto the auxiliary sphere, where the
        // iteration runs.
        double U1 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat1)));
        double U2 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat2)));
        double sinU1 = Math.sin(U1);
        double cosU1 = Math.cos(U1);
        double sinU2 = Math.sin(U2);
        double cosU2 = Math.cos(U2);
        double cosSqAlpha, sinSigma, cos2SigmaM, cosSigma, sigma, sinLambda, cosLambda, sinAlpha, cos4SigmaM, uSq, A, B, deltaSigma, s;
        // lambda starts at the plain longitude difference; iterationLimit counts down once per
        // pass.
        double lambda = L, lambdaP, iterationLimit = 100;
        do {
            sinLambda = Math.sin(lambda);
            cosLambda = Math.cos(lambda);
            sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda) + (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
            // Identical points give sinSigma 0; returning early avoids the division by sinSigma
            // two lines below.
            if (sinSigma==0){return 0;} // co-incident points
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            cosSqAlpha = 1 - sinAlpha * sinAlpha;
            cos2SigmaM = cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha;
            double C = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
            cos4SigmaM = -1 + 2 * cos2SigmaM * cos2SigmaM;
            lambdaP = lambda;
            lambda = L + (1 - C) * f * sinAlpha * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (cos4SigmaM)));
        } while (Math.abs(lambda - lambdaP) > 1e-12 && --iterationLimit > 0);
        if (iterationLimit == 0) {return 0;} // formula failed to converge
        // Once lambda has settled, uSq, A and B are the series terms that correct the arc length
        // sigma for the ellipsoid's shape, giving the distance s in metres.
        uSq = cosSqAlpha * (a * a - b * b) / (b * b);
        A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
        deltaSigma = B * sinSigma * (cos2SigmaM + B / 4 * (cosSigma * (cos4SigmaM) - B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
        s = b * A * (sigma - deltaSigma);
        return s;
    }

    // Returns the heading from point 1 to point 2 in radians.
    double getHeadingInRadians(final double lat1, final double lon1,
                               final double lat2, final double lon2) {
        final double dLon = Math.toRadians(lon1) - Math.toRadians(lon2);

        final double y = Math.sin(dLon) * Math.cos(Math.toRadians(lat2));
        final double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) - Math.sin(Math.toRadians(lat1))
                    * Math.cos(Math.toRadians(lat2)) * Math.cos(dLon);

        return -1 * Math.atan2(y, x);
    }

    // Returns degrees 0.0-360.0
    double getHeadingInDegrees(final double lat1, final double lon1, double lat2, double lon2) {
        // Converts the radian bearing and adds 360 to negatives, giving a heading from 0 up to
        // 360: due west comes out as -90 and is returned as 270.
        double heading = getHeadingInRadians(lat1, lon1, lat2, lon2);
        heading = (heading / Math.PI * 180);
        if(heading < 0){heading += 360;}
        return heading;
    }

    /**
     * The order of steps keeps both notices visible: on pause the message is logged before
     * appending stops, and on resume appending starts before the message is logged.
     */
    void ListenerLongClickLog() {
        // Toggle log scrolling, allowing user to read status log without it changing.
        if (SuspendLogAppend) {
            SuspendLogAppend=false;
            LogMessage("Logging resumed. Some log messages may be missing.");
        } else {
            LogMessage("Logging paused. Long-click again to resume.");
            SuspendLogAppend=true;
        }
    }

    /** Grade Control Helpers. */
    void ListenerLongClickGradeControl() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Grade Control Settings");

        String message = "";
        if (GradeControl_AllowSlope) {
            message += "A Point Latitude: " + new DecimalFormat("0.00000000").format(GradeControl_APointLatitude) + "°\n";
            message += "A Point Longitude: " + new DecimalFormat("0.00000000").format(GradeControl_APointLongitude) + "°\n";
        }
        message += "A Point Elevation: ";
        if (PremiumUnits == 0) {
            message += DistanceInMeters(GradeControl_APointElevation);
        } else if (PremiumUnits == 1) {
            message += DistanceInFeet(GradeControl_APointElevation);
        } else {//if premium_units == 2
            // Feet-and-inches output here uses padded mode, which shows whole inches only, such as
            // "4' 11\"", without tenths.
            message += DistanceInFeetInches(GradeControl_APointElevation, true);
        }
        message += "\n";

        if (GradeControl_AllowSlope) {
            message += "\nB Point Slope: ";
            message += PercentFormatted(GradeControl_BPointSlope);
            message += "\nB Point Heading: ";
            message += new DecimalFormat("0.0").format(GradeControl_BPointHeading) + "°\n\n";
        }
        message += "Vertical Offset: ";
        if (PremiumUnits == 0) {
            message += DistanceInMeters(GradeControl_VerticalOffset);
        } else if (PremiumUnits == 1) {
            message += DistanceInFeet(GradeControl_VerticalOffset);
        } else {//if premium_units == 2
            message += DistanceInFeetInches(GradeControl_VerticalOffset, true);
        }
        builder.setMessage(message);

        // Opens the dialog that chooses which grade control setting to edit.
        builder.setPositiveButton("Edit", (dialog, which) -> AskUserGC_EditWhat());

        builder.setNegativeButton("Close", (dialog, which) -> {});
        builder.show();
    }

    /**
     * The buttons depend on slope mode: without slope only the A point elevation can be edited,
     * with slope both the A and B points. The vertical offset is always offered.
     */
    void AskUserGC_EditWhat(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Grade Control Settings");
        builder.setMessage("Which setting do you want to edit?");
        if (!GradeControl_AllowSlope) {
            builder.setPositiveButton("A Point Elevation", (dialog, which) -> AskUserGC_EditA());
        } else {
            builder.setPositiveButton("A Point", (dialog, which) -> AskUserGC_EditA());
            builder.setNeutralButton("B Point", (dialog, which) -> AskUserGC_EditB());
        }
        builder.setNegativeButton("Vertical Offset", (dialog, which) -> AskUserGC_Edit_Offset1());
        builder.show();
    }

    /**
     * Use Current Location copies latitude, longitude and elevation together from the latest
     * status. The manual path edits only the elevation in flat mode, or walks latitude, longitude
     * and elevation in slope mode.
     */
    void AskUserGC_EditA() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set A Point");
        builder.setMessage("The A point is the reference point.");

        builder.setPositiveButton("Use Current Location", (dialog, which) -> {
            GradeControl_APointLatitude = CurrentLatitude;
            GradeControl_APointLongitude = CurrentLongitude;
            GradeControl_APointElevation = CurrentElevation;
            SaveGradeControlSettings();
            // A new A point with a non-zero vertical offset prompts to reset it, since the offset
            // would otherwise carry over to the new reference.
            if(GradeControl_VerticalOffset!=0){
                AskUserGC_EditA_OffsetExists();
            }
        });
        if (!GradeControl_AllowSlope) {
            builder.setNeutralButton("Manually Edit Elevation", (dialog, which) -> AskUserGC_EditA_Elev() );
        } else {
            builder.setNeutralButton("Manually Edit A Point", (dialog, which) -> AskUserGC_EditA_Lat() );
        }
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        builder.show();
    }

    void AskUserGC_EditA_OffsetExists(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Note: Vertical Offset Exists");
        builder.setMessage("There is a vertical offset. You probably want to change this to zero.");

        builder.setPositiveButton("Reset Offset to Zero", (dialog, which) -> {
            GradeControl_VerticalOffset=0;
            SaveGradeControlSettings();
        });
        builder.setNegativeButton("Keep Existing Offset", (dialog, which) -> {});
        builder.show();
    }
    /**
     * Each dialog in this chain saves its value before opening the next, so Cancel part way keeps
     * the values already accepted. Invalid or out-of-range input reopens the same dialog.
     */
    void AskUserGC_EditA_Lat(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New A Point Latitude");
        builder.setMessage("Enter the new latitude in Degrees (-90.0 to 90.0");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // The prefill is formatted with Locale.ROOT so it uses a '.' decimal separator, which
        // Double.parseDouble accepts whatever the device locale.
        input.setText(new DecimalFormat("0.00000000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(GradeControl_APointLatitude));
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                // Text that fails to parse reopens the dialog, like out-of-range input below.
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserGC_EditA_Lat();//restart, if bad input
                return;
            }
            if (d < -90 || d > 90) {
                AskUserGC_EditA_Lat();//restart, if bad input
            } else {
                GradeControl_APointLatitude = d;
                SaveGradeControlSettings();
                // Latitude leads to longitude and then elevation, so a manual A point edit ends
                // with the elevation dialog.
                AskUserGC_EditA_Lon();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        // The dialog is created rather than shown directly so the soft keyboard mode can be set
        // first; it is only shown when a window exists.
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    void AskUserGC_EditA_Lon(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New A Point Longitude");
        builder.setMessage("Enter the new longitude in Degrees (-180.0 to 180.0");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(new DecimalFormat("0.00000000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(GradeControl_APointLongitude));
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserGC_EditA_Lon();//restart, if bad input
                return;
            }
            // Longitudes outside -180 to 180 reopen the dialog instead of being saved.
            if (d < -180 || d > 180) {
                AskUserGC_EditA_Lon();//restart, if bad input
            } else {
                GradeControl_APointLongitude = d;
                SaveGradeControlSettings();
                AskUserGC_EditA_Elev();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    /**
     * Unit setting 0 asks for metres; both feet settings ask for decimal feet. The value is stored
     * in metres and no range check is applied.
     */
    void AskUserGC_EditA_Elev(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New A Point Elevation");
        if (PremiumUnits == 0) {
            builder.setMessage("Enter the new elevation in meters.");
        } else {
            builder.setMessage("Enter the new elevation in feet.");
        }

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        if(PremiumUnits==0) {
            input.setText(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(GradeControl_APointElevation));
        } else {
            // The prefill converts the stored metres into feet so the user edits in the unit the
            // message names.
            input.setText(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(GradeControl_APointElevation*3.2808399));//convert m to ft
        }
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserGC_EditA_Elev();//restart, if bad input
                return;
            }
            if(PremiumUnits==0){
                GradeControl_APointElevation = (float)d;
            } else {
                // Typed feet become metres: 10 ft / 3.2808399 gives about 3.048 m.
                GradeControl_APointElevation = (float)(d/3.2808399);//convert from ft to meters
            }
            SaveGradeControlSettings();
            // Reopens the summary so the saved values can be seen.
            ListenerLongClickGradeControl();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    /**
     * Current Location sets the B point as a slope and heading from A rather than as coordinates:
     * slope is the rise over the geodesic distance times 100, and heading is the bearing from A. A
     * at 100 m, current position at 101 m and 50 m away gives a 2% slope.
     */
    void AskUserGC_EditB() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set B Point");
        builder.setMessage("The B point determines slope relative to the A point.");

        builder.setPositiveButton("Use Current Location", (dialog, which) -> {
            double TempDistance = getDistanceInMeters(GradeControl_APointLatitude, GradeControl_APointLongitude, CurrentLatitude, CurrentLongitude);
            double TempHeading = getHeadingInDegrees(GradeControl_APointLatitude, GradeControl_APointLongitude, CurrentLatitude, CurrentLongitude);
            GradeControl_BPointSlope = (float) ((CurrentElevation - GradeControl_APointElevation) / TempDistance * 100);
            GradeControl_BPointHeading = (float)TempHeading;
            SaveGradeControlSettings();
            ListenerLongClickGradeControl();
        });

        builder.setNeutralButton("Manually Edit B Point", (dialog, which) -> AskUserGC_EditB_Slope() );
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        builder.show();
    }
    /**
     * Slope must lie between -100 and 100 percent; an accepted value is saved before the heading
     * dialog opens, so Cancel there keeps the new slope.
     */
    void AskUserGC_EditB_Slope(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New Slope");
        builder.setMessage("Enter the new slope in percent. (-100 to 100");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(GradeControl_BPointSlope));
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserGC_EditB_Slope();//restart, if bad input
                return;
            }
            if (d < -100 || d > 100) {
                AskUserGC_EditB_Slope();//restart, if bad input
            } else {
                GradeControl_BPointSlope = (float)d;
                SaveGradeControlSettings();
                AskUserGC_EditB_Heading();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }
    /**
     * Headings from 0 up to but not including 360 are accepted, so 360 itself is rejected and 0
     * must be used.
     */
    void AskUserGC_EditB_Heading(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New Heading");
        builder.setMessage("Enter the new heading in degrees. (0 to 359.9");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(GradeControl_BPointHeading));
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserGC_EditB_Heading();//restart, if bad input
                return;
            }
            if (d < 0 || d >= 360) {
                AskUserGC_EditB_Heading();//restart, if bad input
            } else {
                GradeControl_BPointHeading=(float)d;
                SaveGradeControlSettings();
                ListenerLongClickGradeControl();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    /**
     * Default resets the offset to zero at once; Edit Offset asks for a value.
     */
    void AskUserGC_Edit_Offset1() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Change Vertical Offset");
        builder.setMessage("The vertical offset is used when you want to be some specific distance above or below the A point elevation.");

        builder.setPositiveButton("Default (No Offset)", (dialog, which) -> {
            GradeControl_VerticalOffset=0;
            SaveGradeControlSettings();
        });
        builder.setNeutralButton("Edit Offset", (dialog, which) -> AskUserGC_Edit_Offset2() );
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        builder.show();
    }
    /**
     * The offset is entered in metres or feet, stored in metres, and subtracted from the elevation
     * difference in ParseCurrentPosition; no range check is applied.
     */
    void AskUserGC_Edit_Offset2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New Vertical Offset");
        if (PremiumUnits == 0) {
            builder.setMessage("Enter the new vertical offset in meters.");
        } else {
            builder.setMessage("Enter the new vertical offset in feet.");
        }

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        if(PremiumUnits==0) {
            input.setText(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(GradeControl_VerticalOffset));
        } else {
            input.setText(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(GradeControl_VerticalOffset*3.2808399));//m to ft
        }
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserGC_Edit_Offset2();//restart, if bad input
                return;
            }
            if(PremiumUnits==0) {
                GradeControl_VerticalOffset = (float)d;
            } else {
                GradeControl_VerticalOffset = (float)(d/3.2808399);//convert from ft back to meters
            }
            SaveGradeControlSettings();
            ListenerLongClickGradeControl();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    /**
     * Writes the six edited grade control fields, with latitude and longitude as raw long bits so
     * onResume can rebuild the doubles. apply() saves in the background, and the fields in memory
     * already hold the new values.
     */
    void SaveGradeControlSettings(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("GradeControl_APointLatitude", Double.doubleToRawLongBits(GradeControl_APointLatitude));
        editor.putLong("GradeControl_APointLongitude", Double.doubleToRawLongBits(GradeControl_APointLongitude));
        editor.putFloat("GradeControl_APointElevation", GradeControl_APointElevation);
        editor.putFloat("GradeControl_BPointHeading", GradeControl_BPointHeading);
        editor.putFloat("GradeControl_BPointSlope", GradeControl_BPointSlope);
        editor.putFloat("GradeControl_VerticalOffset", GradeControl_VerticalOffset);
        editor.apply();
    }

    /** Tape Measure Helpers. **/
    void ListenerLongClickTapeMeasure() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Tape Measure Settings");

        String message = "";
        message += "A Point Latitude: " + new DecimalFormat("0.00000000").format(TapeMeasure_APointLatitude) + "°\n";
        message += "A Point Longitude: " + new DecimalFormat("0.00000000").format(TapeMeasure_APointLongitude) + "°\n";
        message += "A Point Elevation: ";
        if(PremiumUnits==0) {
            message += DistanceInMeters(TapeMeasure_APointElevation);
        } else if (PremiumUnits == 1) {
            message += DistanceInFeet(TapeMeasure_APointElevation);
        } else {//if premium_units == 2
            message += DistanceInFeetInches(TapeMeasure_APointElevation);
        }
        builder.setMessage(message);

        builder.setPositiveButton("Edit", (dialog, which) -> AskUserTM_EditA());
        builder.setNegativeButton("Close", (dialog, which) -> {});
        builder.show();
    }

    /**
     * Current Location stores the A point silently, without reopening the summary.
     */
    void AskUserTM_EditA() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set A Point");
        builder.setMessage("The A point is the reference point.");

        builder.setPositiveButton("Use Current Location", (dialog, which) -> {
            TapeMeasure_APointLatitude = CurrentLatitude;
            TapeMeasure_APointLongitude = CurrentLongitude;
            TapeMeasure_APointElevation = CurrentElevation;
            SaveTapeMeasureSettings();
        });

        builder.setNeutralButton("Manually Edit A Point", (dialog, which) -> AskUserTM_EditA_Lat() );
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        builder.show();
    }

    /**
     * Same validation chain as the grade control A point: latitude, then longitude, then
     * elevation, each saved before the next opens.
     */
    void AskUserTM_EditA_Lat(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New A Point Latitude");
        builder.setMessage("Enter the new latitude in Degrees (-90.0 to 90.0");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(new DecimalFormat("0.00000000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(TapeMeasure_APointLatitude));
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserTM_EditA_Lat();//restart, if bad input
                return;
            }
            if (d < -90 || d > 90) {
                AskUserTM_EditA_Lat();//restart, if bad input
            } else {
                TapeMeasure_APointLatitude=d;
                SaveTapeMeasureSettings();
                AskUserTM_EditA_Lon();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    void AskUserTM_EditA_Lon(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New A Point Longitude");
        builder.setMessage("Enter the new longitude in Degrees (-180.0 to 180.0");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(new DecimalFormat("0.00000000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(TapeMeasure_APointLongitude));
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserTM_EditA_Lon();//restart, if bad input
                return;
            }
            if (d < -180 || d > 180) {
                AskUserTM_EditA_Lon();//restart, if bad input
            } else {
                TapeMeasure_APointLongitude=d;
                SaveTapeMeasureSettings();
                AskUserTM_EditA_Elev();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    /**
     * Metres or feet as for the grade control elevation; stored in metres, which the tape measure
     * subtracts from the current elevation.
     */
    void AskUserTM_EditA_Elev(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New A Point Elevation");
        if (PremiumUnits == 0) {
            builder.setMessage("Enter the new elevation in meters.");
        } else {
            builder.setMessage("Enter the new elevation in feet.");
        }

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        if(PremiumUnits==0) {
            input.setText(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(TapeMeasure_APointElevation));
        } else {
            input.setText(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(TapeMeasure_APointElevation*3.2808399));
        }
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserTM_EditA_Elev();//restart, if bad input
                return;
            }
            if(PremiumUnits==0){
                TapeMeasure_APointElevation = (float)d;
            } else {
                TapeMeasure_APointElevation = (float)(d/3.2808399);//convert from ft to meters
            }
            SaveTapeMeasureSettings();
            ListenerLongClickTapeMeasure();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    /**
     * Keys must match those read in onResume; latitude and longitude are stored as raw long bits.
     */
    void SaveTapeMeasureSettings(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("TapeMeasure_APointLatitude", Double.doubleToRawLongBits(TapeMeasure_APointLatitude));
        editor.putLong("TapeMeasure_APointLongitude", Double.doubleToRawLongBits(TapeMeasure_APointLongitude));
        editor.putFloat("TapeMeasure_APointElevation", TapeMeasure_APointElevation);
        editor.apply();
    }

    /** Grid Nav Helpers. **/
    void ListenerLongClickGridNav() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Grid Navigation Settings");

        String message = "";
        message += "A Point Latitude: " + new DecimalFormat("0.00000000").format(GridNav_APointLatitude) + "°\n";
        message += "A Point Longitude: " + new DecimalFormat("0.00000000").format(GridNav_APointLongitude) + "°\n";
        message += "\nGrid Heading: " + new DecimalFormat("0.0").format(GridNav_Heading) + "°\n";
        message += "Grid Point Spacing: ";
        if (PremiumUnits == 0) {
            message += DistanceInMeters(GridNav_SpacingY);
        } else if (PremiumUnits == 1) {
            message += DistanceInFeet(GridNav_SpacingY);
        } else {//if premium_units == 2
            message += DistanceInFeetInches(GridNav_SpacingY);
        }
        message += "\nGrid Row Spacing: ";
        if (PremiumUnits == 0) {
            message += DistanceInMeters(GridNav_SpacingX);
        } else if (PremiumUnits == 1) {
            message += DistanceInFeet(GridNav_SpacingX);
        } else {//if premium_units == 2
            message += DistanceInFeetInches(GridNav_SpacingX);
        }
        message += "\n\nGrid Pattern: ";
        if (GridPatternHexagon) {
            message += "Hexagonal";
        }else {
            message += "Rectangular";
        }
        message += "\nDisplay Mode: ";
        if(GridNavDisplayType==1){
            message += "Arrow, North = Up";
        } else if(GridNavDisplayType==2){
            message += "Arrow, Vehicle Heading = Up";
        } else if(GridNavDisplayType==3){
            message += "Arrow, Magnetometer";
        }else {
            message += "Northing / Easting";
        }
        builder.setMessage(message);

        builder.setPositiveButton("Edit", (dialog, which) -> AskUserGN_EditWhat());
        builder.setNegativeButton("Close", (dialog, which) -> {});
        builder.show();
    }

    void AskUserGN_EditWhat(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Grid Navigation Settings");
        builder.setMessage("Which setting do you want to edit?");
        builder.setPositiveButton("A Point", (dialog, which) -> AskUserGN_EditA());
        builder.setNeutralButton("Grid Numbers", (dialog, which) -> AskUserGN_EditGridWhat() );
        builder.setNegativeButton("Close", (dialog, which) -> {});
        builder.show();
    }


    /**
     * Only latitude and longitude are set; grid navigation uses no elevation.
     */
    void AskUserGN_EditA() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set A Point");
        builder.setMessage("The A point is the reference point.");

        builder.setPositiveButton("Use Current Location", (dialog, which) -> {
            GridNav_APointLatitude = CurrentLatitude;
            GridNav_APointLongitude = CurrentLongitude;
            SaveGridNavSettings();
        });

        builder.setNeutralButton("Manually Edit A Point", (dialog, which) -> AskUserGN_EditA_Lat() );
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        builder.show();
    }

    /**
     * Latitude leads to longitude, which returns to the summary; each step saves on OK.
     */
    void AskUserGN_EditA_Lat(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New A Point Latitude");
        builder.setMessage("Enter the new latitude in Degrees (-90.0 to 90.0");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(new DecimalFormat("0.00000000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(GridNav_APointLatitude));
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserGN_EditA_Lat();//restart, if bad input
                return;
            }
            if (d < -90 || d > 90) {
                AskUserGN_EditA_Lat();//restart, if bad input
            } else {
                GridNav_APointLatitude=d;
                SaveGridNavSettings();
                AskUserGN_EditA_Lon();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    void AskUserGN_EditA_Lon(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New A Point Longitude");
        builder.setMessage("Enter the new longitude in Degrees (-180.0 to 180.0");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(new DecimalFormat("0.00000000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(GridNav_APointLongitude));
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserGN_EditA_Lon();//restart, if bad input
                return;
            }
            if (d < -180 || d > 180) {
                AskUserGN_EditA_Lon();//restart, if bad input
            } else {
                GridNav_APointLongitude=d;
                SaveGridNavSettings();
                ListenerLongClickGridNav();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    void AskUserGN_EditGridWhat() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Grid Navigation Settings");
        builder.setMessage("Which grid setting do you want to edit?");
        builder.setPositiveButton("Grid Heading", (dialog, which) -> AskUserGN_EditGridHeadingHow());
        builder.setNeutralButton("Grid Spacing", (dialog, which) -> AskUserGN_EditGridSpacingY() );
        builder.setNegativeButton("Close", (dialog, which) -> {});
        builder.show();
    }

    /**
     * The grid heading can be taken from the bearing between the A point and the current position,
     * so A should be set before walking along the intended row direction.
     */
    void AskUserGN_EditGridHeadingHow() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set Grid Heading");
        builder.setMessage("How to determine heading of grid.");

        builder.setPositiveButton("Heading from A to Current Location", (dialog, which) -> {
            GridNav_Heading = getHeadingInDegrees(GridNav_APointLatitude, GridNav_APointLongitude, CurrentLatitude, CurrentLongitude);
            SaveGridNavSettings();
            ListenerLongClickGridNav();
        });

        builder.setNeutralButton("Manually Edit Heading", (dialog, which) -> AskUserGN_EditGridHeadingManual() );
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        builder.show();
    }
    /**
     * Heading is limited to 0 up to 360 exclusive and passed through float before storing in the
     * double field.
     */
    void AskUserGN_EditGridHeadingManual(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New Heading");
        builder.setMessage("Enter the new heading in degrees. (0 to 359.9");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(GridNav_Heading));
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserGN_EditGridHeadingManual();//restart, if bad input
                return;
            }
            if (d < 0 || d >= 360) {
                AskUserGN_EditGridHeadingManual();//restart, if bad input
            } else {
                GridNav_Heading=(float)d;
                SaveGridNavSettings();
                ListenerLongClickGridNav();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    /**
     * The point spacing dialog leads straight into the row spacing dialog. Values under 0.1 m
     * after conversion are replaced by 10 m rather than rejected.
     */
    void AskUserGN_EditGridSpacingY(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New Grid Point Spacing");
        if (PremiumUnits == 0) {
            builder.setMessage("Enter the new grid point spacing in meters.");
        } else {
            builder.setMessage("Enter the new grid point spacing in feet.");
        }

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        if(PremiumUnits==0) {
            input.setText(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(GridNav_SpacingY));
        } else {
            input.setText(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(GridNav_SpacingY*3.2808399));
        }
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserGN_EditGridSpacingY();//restart, if bad input
                return;
            }
            if(PremiumUnits==0){
                GridNav_SpacingY = (float)d;
            } else {
                GridNav_SpacingY = (float)(d/3.2808399);//convert from ft to meters
            }
            // The floor keeps the later division by the spacing finite; entering 0 stores 10 m.
            if(GridNav_SpacingY<0.1){GridNav_SpacingY=10.0;}
            SaveGridNavSettings();
            AskUserGN_EditGridSpacingX();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    void AskUserGN_EditGridSpacingX(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New Grid Row Spacing");
        if (PremiumUnits == 0) {
            builder.setMessage("Enter the new grid row spacing in meters.");
        } else {
            builder.setMessage("Enter the new grid row spacing in feet.");
        }

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        if(PremiumUnits==0) {
            input.setText(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(GridNav_SpacingX));
        } else {
            input.setText(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(GridNav_SpacingX*3.2808399));
        }
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserGN_EditGridSpacingX();//restart, if bad input
                return;
            }
            if(PremiumUnits==0){
                GridNav_SpacingX = (float)d;
            } else {
                GridNav_SpacingX = (float)(d/3.2808399);//convert from ft to meters
            }
            if(GridNav_SpacingX<0.1){GridNav_SpacingX=10.0;}
            SaveGridNavSettings();
            ListenerLongClickGridNav();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    /**
     * All five grid fields are written as raw long bits, the encoding onResume expects for these
     * keys.
     */
    void SaveGridNavSettings(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("GridNav_APointLatitude", Double.doubleToRawLongBits(GridNav_APointLatitude));
        editor.putLong("GridNav_APointLongitude", Double.doubleToRawLongBits(GridNav_APointLongitude));
        editor.putLong("GridNav_Heading", Double.doubleToRawLongBits(GridNav_Heading));
        editor.putLong("GridNav_SpacingX", Double.doubleToRawLongBits(GridNav_SpacingX));
        editor.putLong("GridNav_SpacingY", Double.doubleToRawLongBits(GridNav_SpacingY));
        editor.apply();
    }
    /** AB Line Helpers. **/
    void ListenerLongClickABLine() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("A-B Line Settings");

        String message = "";
        message += "A Point Latitude: " + new DecimalFormat("0.00000000").format(ABLine_APointLatitude) + "°\n";
        message += "A Point Longitude: " + new DecimalFormat("0.00000000").format(ABLine_APointLongitude) + "°\n";
        message += "\nLine Heading: " + new DecimalFormat("0.0").format(ABLine_Heading) + "°\n";
        message += "\nLine Spacing: ";
        if (PremiumUnits == 0) {
            message += DistanceInMeters(ABLine_Spacing);
        } else if (PremiumUnits == 1) {
            message += DistanceInFeet(ABLine_Spacing);
        } else {//if premium_units == 2
            message += DistanceInFeetInches(ABLine_Spacing);
        }
        builder.setMessage(message);

        builder.setPositiveButton("Edit", (dialog, which) -> AskUserAB_EditWhat());
        builder.setNegativeButton("Close", (dialog, which) -> {});
        builder.show();
    }

    /**
     * Set A Point stores the current position; Set B Point computes the heading from the stored A
     * to the current position. Setting B before A therefore measures from the old A point.
     */
    void AskUserAB_EditWhat(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("A-B Line Settings");
        builder.setMessage("Which setting do you want to edit?");
        builder.setPositiveButton("Set A Point", (dialog, which) -> {
            ABLine_APointLatitude = CurrentLatitude;
            ABLine_APointLongitude = CurrentLongitude;
            SaveABLineSettings();
            Toast.makeText(MainActivity.this, "A Point Set", Toast.LENGTH_SHORT).show();
        });
        builder.setNeutralButton("Set B Point", (dialog, which) -> {
            ABLine_Heading = getHeadingInDegrees(ABLine_APointLatitude, ABLine_APointLongitude, CurrentLatitude, CurrentLongitude);
            SaveABLineSettings();
            Toast.makeText(MainActivity.this, "B Point Set", Toast.LENGTH_SHORT).show();
        });
        builder.setNegativeButton("More Options", (dialog, which) -> AskUserAB_MoreOptions() );
        builder.show();
    }

    void AskUserAB_MoreOptions(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("More Options");
        builder.setMessage("A-B Line Settings");
        builder.setPositiveButton("Set Line Spacing", (dialog, which) -> AskUserAB_LineSpacing());
        builder.setNeutralButton("Manually Edit Points", (dialog, which) -> AskUserAB_EditPoints() );
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        builder.show();
    }

    /**
     * Spacing between passes, entered in metres or feet and stored in metres; below 0.1 m it
     * becomes 10 m.
     */
    void AskUserAB_LineSpacing(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set A-B Line Spacing");
        if (PremiumUnits == 0) {
            builder.setMessage("Enter the new line spacing in meters.");
        } else {
            builder.setMessage("Enter the new line spacing in feet.");
        }

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        if(PremiumUnits==0) {
            input.setText(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(ABLine_Spacing));
        } else {
            input.setText(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(ABLine_Spacing*3.2808399));
        }
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserAB_LineSpacing();//restart, if bad input
                return;
            }
            if(PremiumUnits==0){
                ABLine_Spacing = (float)d;
            } else {
                ABLine_Spacing = (float)(d/3.2808399);//convert from ft to meters
            }
            if(ABLine_Spacing<0.1){ABLine_Spacing=10.0;}
            SaveABLineSettings();
            ListenerLongClickABLine();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    void AskUserAB_EditPoints(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Edit Points");
        builder.setMessage("Edit which point?");
        builder.setPositiveButton("Edit A Point", (dialog, which) -> AskUserAB_EditA_Lat());
        builder.setNeutralButton("Edit B Point", (dialog, which) -> AskUserAB_EditB() );
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        builder.show();
    }

    /**
     * Manual A point edit: latitude then longitude, each saved on OK, ending at the summary.
     */
    void AskUserAB_EditA_Lat(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New A Point Latitude");
        builder.setMessage("Enter the new latitude in Degrees (-90.0 to 90.0");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(new DecimalFormat("0.00000000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(ABLine_APointLatitude));
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserAB_EditA_Lat();//restart, if bad input
                return;
            }
            if (d < -90 || d > 90) {
                AskUserAB_EditA_Lat();//restart, if bad input
            } else {
                ABLine_APointLatitude=d;
                SaveABLineSettings();
                AskUserAB_EditA_Lon();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    void AskUserAB_EditA_Lon(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New A Point Longitude");
        builder.setMessage("Enter the new longitude in Degrees (-180.0 to 180.0");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(new DecimalFormat("0.00000000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(ABLine_APointLongitude));
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserAB_EditA_Lon();//restart, if bad input
                return;
            }
            if (d < -180 || d > 180) {
                AskUserAB_EditA_Lon();//restart, if bad input
            } else {
                ABLine_APointLongitude=d;
                SaveABLineSettings();
                ListenerLongClickABLine();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    void AskUserAB_EditB(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Edit B Point");
        builder.setMessage("Edit How?");
        builder.setPositiveButton("Enter B Lat/Lon", (dialog, which) -> AskUserAB_EditB_Lat());
        builder.setNeutralButton("Edit Heading", (dialog, which) -> AskUserAB_EditHeading() );
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        builder.show();
    }

    /**
     * The prefill starts from the A point latitude. The accepted B latitude is handed to the
     * longitude dialog as an argument and never stored.
     */
    void AskUserAB_EditB_Lat(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New B Point Latitude");
        builder.setMessage("Enter the new latitude in Degrees (-90.0 to 90.0");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(new DecimalFormat("0.00000000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(ABLine_APointLatitude));
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserAB_EditB_Lat();//restart, if bad input
                return;
            }
            if (d < -90 || d > 90) {
                AskUserAB_EditB_Lat();//restart, if bad input
            } else {
                AskUserAB_EditB_Lon(d);
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    /**
     * Turns the typed B point into a line heading. Unparseable text reopens this dialog, but an
     * out-of-range longitude or points under 2 m apart show an error dialog instead, leaving the
     * old heading. For example, B 1.5 m from A is rejected and nothing is saved.
     */
    void AskUserAB_EditB_Lon(double BLat){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New B Point Longitude");
        builder.setMessage("Enter the new longitude in Degrees (-180.0 to 180.0");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(new DecimalFormat("0.00000000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(ABLine_APointLongitude));
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double BLong;
            try {
                BLong = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserAB_EditB_Lon(BLat);//restart, if bad input
                return;
            }
            if (BLong < -180 || BLong > 180) {
                AskUserAB_SetHeading("Error: B Longitude is out of range. Try again.");
            } else {
                double Distance = getDistanceInMeters( ABLine_APointLatitude, ABLine_APointLongitude, BLat, BLong);
                if (Distance < 2) {
                    AskUserAB_SetHeading("Error: Distance between A and B points is too small. Try again.");
                } else {
                    ABLine_Heading = getHeadingInDegrees(ABLine_APointLatitude, ABLine_APointLongitude, BLat, BLong);
                    SaveABLineSettings();
                    // Only the heading is saved; the message shows it with three decimals.
                    AskUserAB_SetHeading("Calculated heading is " + new DecimalFormat("0.000").format(ABLine_Heading) + "\u00b0\n");
                }
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    /**
     * Shows a result or error message, and Ok returns to the A-B line summary.
     */
    void AskUserAB_SetHeading(String MsgTxt){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Heading from B Lat/Lon");
        builder.setMessage(MsgTxt);

        builder.setPositiveButton("Ok", (dialog, which) -> ListenerLongClickABLine());
        builder.show();
    }

    /**
     * Edits the line heading directly, 0 up to but not including 360.
     */
    void AskUserAB_EditHeading(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New Heading");
        builder.setMessage("Enter the new heading in degrees. (0 to 359.9");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(ABLine_Heading));
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            double d;
            try {
                d = Double.parseDouble(input.getText().toString());
            } catch (NumberFormatException e) {
                AskUserAB_EditHeading();//restart, if bad input
                return;
            }
            if (d < 0 || d >= 360) {
                AskUserAB_EditHeading();//restart, if bad input
            } else {
                ABLine_Heading=(float)d;
                SaveABLineSettings();
                ListenerLongClickABLine();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    /**
     * Writes the A-B line fields as raw long bits under the keys onResume reads.
     */
    void SaveABLineSettings(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("ABLine_APointLatitude", Double.doubleToRawLongBits(ABLine_APointLatitude));
        editor.putLong("ABLine_APointLongitude", Double.doubleToRawLongBits(ABLine_APointLongitude));
        editor.putLong("ABLine_Heading", Double.doubleToRawLongBits(ABLine_Heading));
        editor.putLong("ABLine_Spacing", Double.doubleToRawLongBits(ABLine_Spacing));
        editor.apply();
    }

    // Updates whichever premium feature view is shown with the current position.
    private void ParseCurrentPosition() {

        if(rlGradeControl.isShown()) {
            double NumberToDisplay;
            // With slope, the target plane rises along the B heading. The along-heading part of
            // the distance from A times the slope is subtracted from the height above A. Heading
            // 0, 2% slope, current position 50 m due north: ExtraDistA is 50 x 1 x 0.02 = 1 m, so
            // standing 1.3 m above A with no offset shows 0.3.
            if(GradeControl_AllowSlope){
                // Standing exactly on A skips the geodesic calls, which would give zero distance
                // anyway.
                if((GradeControl_APointLatitude == CurrentLatitude) && (GradeControl_APointLongitude == CurrentLongitude)) {
                    NumberToDisplay = (CurrentElevation - GradeControl_APointElevation) - GradeControl_VerticalOffset;
                } else {
                    double Distance = getDistanceInMeters(GradeControl_APointLatitude, GradeControl_APointLongitude, CurrentLatitude, CurrentLongitude);
                    double Bearing = getHeadingInRadians(GradeControl_APointLatitude, GradeControl_APointLongitude, CurrentLatitude, CurrentLongitude);
                    // The B heading is stored in degrees, so it is turned into radians to match
                    // the bearing before taking the cosine.
                    double ScalarAngle = GradeControl_BPointHeading/180*Math.PI;
                    double ExtraDistA = Distance * Math.cos(Bearing-ScalarAngle);
                    ExtraDistA = ExtraDistA * (GradeControl_BPointSlope/100.0);
                    NumberToDisplay = (CurrentElevation - GradeControl_APointElevation) - GradeControl_VerticalOffset - ExtraDistA;
                }
            } else {
                NumberToDisplay = (CurrentElevation - GradeControl_APointElevation) - GradeControl_VerticalOffset;
            }

            String str = "";
            if(PremiumUnits==0) {
                str = DistanceInMeters(NumberToDisplay);
            } else if(PremiumUnits==1) {
                str = DistanceInFeet(NumberToDisplay);
            } else {
                str = DistanceInFeetInches(NumberToDisplay);
            }

            textGradeControl.setText(str);

            // The arrows grow from the layout's edge, and in portrait only half the height is used
            // as the full arrow length.
            int TempViewSize = rlGradeControl.getHeight();//get height of grade Control RelativeLayout
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                TempViewSize = TempViewSize/2;
            }

            RelativeLayout.LayoutParams relativeParams;
            // Negative means below target: the up arrow is drawn from the top edge. Positive draws
            // the down arrow from the bottom edge. Length is the distance divided by the full-size
            // setting, capped at 1: with full size 0.3 m, 0.15 m fills half the height. Within the
            // deadband no arrow shows.
            if (NumberToDisplay < 0) {
                imgArrowDown.setVisibility(View.GONE);
                if (NumberToDisplay < 0-GradeControl_ArrowDeadband) {
                    double BarHalfLength = (-1 * NumberToDisplay / GradeControl_ArrowFullSize);
                    if ( BarHalfLength > 1 ) {BarHalfLength = 1;}//maximum of full view height up/down, rest is trimmed.

                    relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    relativeParams.height = (int)(BarHalfLength * TempViewSize);
                    relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    imgArrowUp.setLayoutParams(relativeParams);
                    imgArrowUp.setVisibility(View.VISIBLE);
                } else {
                    imgArrowUp.setVisibility(View.GONE);
                }
            } else {
                imgArrowUp.setVisibility(View.GONE);
                if (NumberToDisplay > GradeControl_ArrowDeadband) {
                    double BarHalfLength = (NumberToDisplay / GradeControl_ArrowFullSize);
                    if ( BarHalfLength > 1 ) {BarHalfLength = 1;}//maximum of full view height up/down, rest is trimmed.

                    relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    relativeParams.height = (int)(BarHalfLength * TempViewSize);
                    relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    imgArrowDown.setLayoutParams(relativeParams);
                    imgArrowDown.setVisibility(View.VISIBLE);
                } else {
                    imgArrowDown.setVisibility(View.GONE);
                }
            }
        } else if(llTapeMeasure.isShown()){
            double NumberToDisplay;
            double Easting = 0, Northing = 0, Heading = 0, WS84_slope = 0;
            // Away from A, the distance is split into east and north parts with the bearing: 10 m
            // at a bearing of 90° gives Easting 10 and Northing about 0. Slope is the rise over
            // the distance times 100.
            if(TapeMeasure_APointLatitude != CurrentLatitude || TapeMeasure_APointLongitude != CurrentLongitude){
                double Distance = getDistanceInMeters( TapeMeasure_APointLatitude, TapeMeasure_APointLongitude, CurrentLatitude, CurrentLongitude);
                Heading = getHeadingInRadians( TapeMeasure_APointLatitude, TapeMeasure_APointLongitude, CurrentLatitude, CurrentLongitude);// radians
                Easting = Distance*Math.sin(Heading);
                Northing = Distance*Math.cos(Heading);
                NumberToDisplay = Distance;
                WS84_slope = (((CurrentElevation - TapeMeasure_APointElevation)/NumberToDisplay)*100);
                //Convert Heading to degrees
                Heading = Heading/Math.PI*180;//Degrees
                // The bearing from getHeadingInRadians can be negative, so 360 is added to show 0
                // to 360 degrees.
                if(Heading<0){Heading=360+Heading;}
            } else {
                // Standing exactly on A shows zero distance, heading and slope, avoiding a
                // division by zero in the slope.
                NumberToDisplay = 0;
            }
            String str = "";

            // The line count here has to match the labels onResume put in textTapeMeasureL: three
            // lines in NEZ mode, four otherwise.
            if(TapeMeasure_DisplayNEZ){
                if(PremiumUnits==0) {
                    str += DistanceInMeters(Easting);
                    str += "\n";
                    str += DistanceInMeters(Northing);
                    str += "\n";
                    str += DistanceInMeters(CurrentElevation - TapeMeasure_APointElevation);
                } else if(PremiumUnits==1) {
                    str += DistanceInFeet(Easting);
                    str += "\n";
                    str += DistanceInFeet(Northing);
                    str += "\n";
                    str += DistanceInFeet(CurrentElevation - TapeMeasure_APointElevation);
                } else {
                    str += DistanceInFeetInches(Easting);
                    str += "\n";
                    str += DistanceInFeetInches(Northing);
                    str += "\n";
                    str += DistanceInFeetInches(CurrentElevation - TapeMeasure_APointElevation);
                }
            } else {
                if(PremiumUnits==0) {
                    str += DistanceInMeters(NumberToDisplay);
                    str += "\n";
                    str += new DecimalFormat("0.000").format(Heading) + "°";
                    str += "\n";
                    str += DistanceInMeters(CurrentElevation - TapeMeasure_APointElevation);
                    str += "\n";
                    str += PercentFormatted(WS84_slope);
                } else if(PremiumUnits==1) {
                    str += DistanceInFeet(NumberToDisplay);
                    str += "\n";
                    str += new DecimalFormat("0.000").format(Heading) + "°";
                    str += "\n";
                    str += DistanceInFeet(CurrentElevation - TapeMeasure_APointElevation);
                    str += "\n";
                    str += PercentFormatted(WS84_slope);
                } else {
                    str += DistanceInFeetInches(NumberToDisplay);
                    str += "\n";
                    str += new DecimalFormat("0.000").format(Heading) + "°";
                    str += "\n";
                    str += DistanceInFeetInches(CurrentElevation - TapeMeasure_APointElevation);
                    str += "\n";
                    str += PercentFormatted(WS84_slope);
                }
            }

            textTapeMeasureR.setText(str);//TextView textTapeMeasureRight
        } else if(rlGridNav.isShown()){
            double TempHeading, DistanceM, TempX, TempY;
            if(GridNav_APointLatitude != CurrentLatitude || GridNav_APointLongitude != CurrentLongitude){
                DistanceM = getDistanceInMeters( GridNav_APointLatitude, GridNav_APointLongitude, CurrentLatitude, CurrentLongitude);
                TempHeading = getHeadingInRadians( GridNav_APointLatitude, GridNav_APointLongitude, CurrentLatitude, CurrentLongitude);// radians
            } else {
                DistanceM = 0;
                TempHeading = 0;
            }
            // Subtracting the grid heading rotates the offset from A into the grid's frame: TempX
            // is across the rows and TempY along them.
            TempHeading = TempHeading - (GridNav_Heading / 180 * Math.PI);
            TempX = DistanceM * Math.sin(TempHeading);
            TempY = DistanceM * Math.cos(TempHeading);

            int XNumber, YNumber;
            // The nearest column is the rounded across-row offset. In hexagon mode odd columns are
            // shifted by half a point spacing before rounding the row. With both spacings 10,
            // TempX 12 and TempY 7 give column 1, which is odd, so TempY becomes 2 and the row is
            // 0. Rectangular mode gives row 1.
            XNumber = (int)Math.round(TempX/ GridNav_SpacingX);
            if(GridPatternHexagon){//do special hexagonal calcs
                if( isOdd(XNumber) ){
                    TempY = TempY - (GridNav_SpacingY/2);
                }
            }
            YNumber = (int)Math.round(TempY/ GridNav_SpacingY);

            // Residual offset of the current position from the nearest grid point in grid axes; in
            // the hexagon example both parts are 2, about 2.83 m at 45°.
            double TempX2 = TempX - (XNumber* GridNav_SpacingX);
            double TempY2 = TempY - (YNumber* GridNav_SpacingY);

            double DistanceFromGridPoint = Math.sqrt((TempX2*TempX2)+(TempY2*TempY2));
            // atan2 with X first gives the residual's angle measured clockwise from the grid's Y
            // axis, matching the compass convention used elsewhere.
            double HeadingToGridPoint = Math.atan2(TempX2,TempY2);// in radians

            String str;
            str = "X"+XNumber+", Y"+YNumber;
            textGridNavXY.setText(str);

            // Mode 0 rotates the residual back to true north: TempX now holds the north part and
            // TempY the east part, shown as N and E offsets from the grid point. The arrow image
            // is cleared since this mode has none.
            if(GridNavDisplayType==0){
                TempHeading = HeadingToGridPoint + (GridNav_Heading / 180 * Math.PI);
                TempX = DistanceFromGridPoint * Math.cos(TempHeading);
                TempY = DistanceFromGridPoint * Math.sin(TempHeading);
                if(PremiumUnits==0) {
                    str = "N= "+DistanceInMeters(TempX);
                    textGridNavNorthing.setText(str);
                    str = "E= "+DistanceInMeters(TempY);
                    textGridNavDist.setText(str);
                } else if(PremiumUnits==1) {
                    str = "N= "+DistanceInFeet(TempX);
                    textGridNavNorthing.setText(str);
                    str = "E= "+DistanceInFeet(TempY);
                    textGridNavDist.setText(str);
                } else {
                    str = "N= "+DistanceInFeetInches(TempX);
                    textGridNavNorthing.setText(str);
                    str = "E= "+DistanceInFeetInches(TempY);
                    textGridNavDist.setText(str);
                }
                //Clear arrow image
                imgGridNav.setImageDrawable(null);
            } else {
                // Arrow modes add the grid heading plus 540, which is 180 to reverse the residual
                // plus 360 to keep the sum positive. Mode 2 subtracts the vehicle heading and mode
                // 3 the device heading. Residual 45° with grid heading 0 gives 585, reduced to
                // 225.
                HeadingToGridPoint = HeadingToGridPoint/Math.PI*180;
                double HeadingToDraw = HeadingToGridPoint + (GridNav_Heading + 540);
                if(GridNavDisplayType==2){
                    HeadingToDraw = HeadingToDraw - CurrentVehicleHeading;
                }
                if(GridNavDisplayType==3){
                    HeadingToDraw = HeadingToDraw - currentDeviceHeading;//currentDeviceHeading is a float
                }
                // Only values of 360 or more are reduced here.
                while(HeadingToDraw>=360){HeadingToDraw=HeadingToDraw-360;}
                textGridNavNorthing.setText("");
                if(PremiumUnits==0) {
                    str = DistanceInMeters(DistanceFromGridPoint);
                    textGridNavDist.setText(str);
                } else if(PremiumUnits==1) {
                    str = DistanceInFeet(DistanceFromGridPoint);
                    textGridNavDist.setText(str);
                } else {
                    str = DistanceInFeetInches(DistanceFromGridPoint);
                    textGridNavDist.setText(str);
                }

                // Draw arrow image as a 20 degree arc segment.
                ShapeDrawable arrowDrawable;
                // ArcShape angles start at the 3 o'clock position and run clockwise, so the 20
                // degree wedge spans HeadingToDraw+80 to HeadingToDraw+100 in those canvas angles.
                float PositionToDrawArrow = (float)HeadingToDraw + 80;
                Shape arrowShape = new ArcShape(PositionToDrawArrow, 20);
                arrowDrawable = new ShapeDrawable(arrowShape);
                int ArrowSize = 400;// in px
                arrowDrawable.setIntrinsicHeight(ArrowSize);
                arrowDrawable.setIntrinsicWidth(ArrowSize);
                if(BackgroundIsDark){
                    arrowDrawable.getPaint().setColor(Color.LTGRAY);
                } else {
                    arrowDrawable.getPaint().setColor(Color.BLUE);
                }
                imgGridNav.setImageDrawable(arrowDrawable);
            }
        } else if(rlABLine.isShown()){
            double TempHeading, DistanceM, CrossTrackError;
            if(ABLine_APointLatitude != CurrentLatitude || ABLine_APointLongitude != CurrentLongitude){
                DistanceM = getDistanceInMeters(ABLine_APointLatitude, ABLine_APointLongitude, CurrentLatitude, CurrentLongitude);
                TempHeading = getHeadingInRadians(ABLine_APointLatitude, ABLine_APointLongitude, CurrentLatitude, CurrentLongitude);// radians
            } else {
                DistanceM = 0;
                TempHeading = 0;
            }
            // Cross-track error is the offset perpendicular to the line. Pass number is that
            // offset over the spacing, rounded, and Correction is what remains. Heading 0, spacing
            // 10, current position 25 m due east: error 25, Math.round(2.5) gives pass 3,
            // correction 25 - 30 = -5.
            TempHeading = TempHeading - (ABLine_Heading / 180 * Math.PI);
            CrossTrackError = DistanceM * Math.sin(TempHeading);

            int LineNumber = (int)Math.round(CrossTrackError/ ABLine_Spacing);
            double Correction = CrossTrackError - (LineNumber* ABLine_Spacing);

            String str = "Pass # "+LineNumber;
            textABLineDist.setText(str);

            //Display the texts, the graphic is later.
            double relativeAngle;
            // The difference between line and vehicle headings is folded into -180 to 180 so the
            // next test can spot travel against the line.
            relativeAngle = ABLine_Heading - CurrentVehicleHeading;
            if(relativeAngle > 180){relativeAngle = relativeAngle - 360;}
            if(relativeAngle < -180){relativeAngle = relativeAngle + 360;}

            // Travelling against the line heading flips the correction's sign and folds the angle
            // into -90 to 90, so left and right follow the vehicle's own direction.
            if ((relativeAngle <-90)||(relativeAngle)>90){
                Correction = -1 * Correction;
                if(relativeAngle < -90){
                    relativeAngle = relativeAngle+180;
                } else {
                    relativeAngle = relativeAngle-180;
                }
            }

            // Speed times 0.2777 times 0.5: a speed of 36 gives about 5.0. At speed 0 it is 0, so
            // atan2 later points fully toward the line at plus or minus 90 degrees.
            double distancePassed = (CurrentSpeed * 0.2777 * 0.5);//look-ahead distance used for the steering angle
            double absCorrection = Math.abs(Correction);
            if(PremiumUnits==0) {
                str = DistanceInMeters(absCorrection);
            } else if(PremiumUnits==1) {
                str = DistanceInFeet(absCorrection);
            } else {
                str = DistanceInFeetInches(absCorrection);
            }
            // The magnitude goes into one of the two side fields by sign and the other is cleared,
            // so only one side shows a value.
            if(Correction<0){
                textABLineXY.setText("");
                textABLineNorthing.setText(str);
            } else {
                textABLineXY.setText(str);
                textABLineNorthing.setText("");
            }

            // Draw arrow image.
            int XViewSize = imgABLine.getWidth();
            int YViewSize = imgABLine.getHeight();

            // Radius is the smaller of half the width and four fifths of the height, so the arrow
            // fits from its base point at four fifths of the height, centred horizontally.
            int Radius = XViewSize/2;
            int BaseSize = YViewSize - YViewSize/5;
            if(Radius>BaseSize){Radius=BaseSize;}
            int startX = XViewSize/2;
            int startY = YViewSize-YViewSize/5;

            // The steering angle is the angle toward the line over the look-ahead distance, minus
            // the heading error, then clamped to plus or minus 90 so the arrow never points below
            // horizontal.
            double correctionAngle = Math.atan2(Correction,distancePassed)*180/Math.PI - relativeAngle;
            if(correctionAngle>180){correctionAngle=correctionAngle-360;}
            if(correctionAngle<-90){correctionAngle=-90;}
            if(correctionAngle>90){correctionAngle=90;}
            double h2=Radius*.2;//length of the tail and head segments
            // Tail of the arrow
            int stopX3 = startX + (int)(h2*Math.sin((correctionAngle/180)*Math.PI));
            int stopY3 = startY + (int)(h2*Math.cos((correctionAngle/180)*Math.PI));
            // Tip of the arrow
            int stopX4 = startX - (int)(Radius*Math.sin((correctionAngle/180)*Math.PI));
            int stopY4 = startY - (int)(Radius*Math.cos((correctionAngle/180)*Math.PI));
            // Arrow head, drawn back from the tip
            int stopX5 = stopX4 - (int)(h2*Math.sin(((correctionAngle+135)/180)*Math.PI));
            int stopY5 = stopY4 - (int)(h2*Math.cos(((correctionAngle+135)/180)*Math.PI));
            int stopX6 = stopX4 - (int)(h2*Math.sin(((correctionAngle-135)/180)*Math.PI));
            int stopY6 = stopY4 - (int)(h2*Math.cos(((correctionAngle-135)/180)*Math.PI));

            // Create a Bitmap and a Canvas to draw on it.
            Bitmap bitmap = Bitmap.createBitmap(XViewSize, YViewSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Draw something on the canvas
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(20);
            if (BackgroundIsDark) {
                paint.setColor(Color.WHITE);
            } else {
                paint.setColor(Color.BLUE);
            }
            // Line 1
            canvas.drawLine(stopX3, stopY3, stopX4, stopY4, paint);
            // Line 2
            canvas.drawLine(stopX4, stopY4, stopX5, stopY5, paint);
            // Line 3
            canvas.drawLine(stopX4, stopY4, stopX6, stopY6, paint);
            imgABLine.setImageBitmap(bitmap);
        }

    }

    //Define decisions for displaying distances, feet, and % slope
    String DistanceInMeters(double number) {
        // Three decimals below 100 m, two from there on: 12.3456 gives "12.346m" and 150.2 gives
        // "150.20m". DecimalFormat follows the device locale's separators.
        String str;
        if (Math.abs(number) < 100) {
            str = (new DecimalFormat("0.000")).format(number) + "m";
        } else {
            str = (new DecimalFormat("0.00")).format(number) + "m";
        }
        return str;
    }
    String DistanceInFeet(double number) {
        String str;
        // The input is metres; only the displayed value is converted to feet.
        double TempInFt = number * 3.2808399;
        // The threshold is 100 ft expressed in metres, so the switch happens at exactly 100 ft.
        // 99.5 ft shows "99.50'" and 150 ft shows "150.0'".
        if (Math.abs(number) < 100 / 3.2808399) {
            str = (new DecimalFormat("0.00")).format(TempInFt) + "'";
        } else {
            str = (new DecimalFormat("0.0")).format(TempInFt) + "'";
        }
        return str;
    }
    String DistanceInFeetInches(double number) {
        return (DistanceInFeetInches(number, false));
    }
    /**
     * Works on the absolute value so casting truncates toward zero, then adds the sign back.
     * Unpadded output keeps tenths of an inch only below one foot: -0.1 m gives "-0'  3.9\"".
     * Padded mode shows whole feet and inches only.
     */
    String DistanceInFeetInches(double number, boolean PadZeroes){
        String NegSign = "";

        double TempInFt = 3.2808399 * number;
        if (number < 0) {
            TempInFt = TempInFt * -1;
        }//work with the absolute value, since int(X) truncates toward zero
        int feet = (int) TempInFt;
        // Inches are the fractional feet times 12: 1.5 m is 4.92126 ft, so feet 4 and inches
        // 11.055, truncated to 11.
        double TempInches = (TempInFt * 12) - (feet * 12);
        int inches = (int) TempInches;
        int decimalByTen = (int)  (10 * (TempInches-inches)) ;
        if (number < 0) {
            NegSign = "-";
        }

        if (PadZeroes){
            return NegSign + feet + "' " + inches + "\"";
        } else if (feet == 0) {
            // A tiny negative that rounds to zero inches loses its sign, so -0.001 m shows "0'
            // 0.0\"" rather than a negative zero.
            if (inches == 0 && decimalByTen == 0){
                NegSign="";
            }
            // Single-digit inches get an extra space so zero-foot values keep the same width as
            // two-digit ones.
            if(inches < 10) {
                return NegSign + "0'  " + inches +"." +decimalByTen+"\"";
            } else{
                return NegSign + "0' " + inches +"." +decimalByTen+"\"";
            }
        } else {
            // Above one foot the tenths are dropped: "4' 11\"".
            if(inches < 10) {
                return NegSign + feet + "' " + inches + "\"";
            } else{
                return NegSign+feet+"' "+inches+"\"";
            }
        }
    }
    /**
     * More decimals for smaller magnitudes keep about three significant digits: 250 gives "250%",
     * 2.5 gives "2.50%" and 0.05 gives "0.0500%".
     */
    String PercentFormatted(double number) {
        String str;
        if (Math.abs(number) > 100) {
            str = (new DecimalFormat("0")).format(number) + "%";
        } else if (Math.abs(number) > 10) {
            str = (new DecimalFormat("0.0")).format(number) + "%";
        } else if (Math.abs(number) > 1) {
            str = (new DecimalFormat("0.00")).format(number) + "%";
        } else if (Math.abs(number) > .1) {
            str = (new DecimalFormat("0.000")).format(number) + "%";
        } else {
            str = (new DecimalFormat("0.0000")).format(number) + "%";
        }
        return str;
    }

    /**
     * Registers for the orientation sensor, whose first value is azimuth in degrees, at game rate
     * so the grid arrow turns smoothly; the flag stops a second registration.
     */
    public void ActivateMagnetometer(){
        //register for compass updates
        if(!MagnetometerActivated){
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_GAME);
            MagnetometerActivated=true;
        }
    }

    /**
     * Unregisters this listener from every sensor it was registered for and clears the flag so
     * ActivateMagnetometer can register again.
     */
    public void DeactivateMagnetometer(){
        //stop compass updates
        if(MagnetometerActivated){
            mSensorManager.unregisterListener(this);
            MagnetometerActivated=false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The azimuth is rounded to whole degrees, and only the grid navigation panel is redrawn,
        // since no other panel uses the device heading.
        currentDeviceHeading = Math.round(event.values[0]);
        if(rlGridNav.isShown()){ParseCurrentPosition();}
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Auxiliary Methods
     **/
    // Handler for messages sent back from NTRIPService.
    private static class IncomingHandler extends Handler {
        /**
         * A static handler with a weak reference stops pending messages from keeping a finished
         * activity in memory.
         */
        private final WeakReference<MainActivity> mTarget;// static inner class with the Handler must not have strong reference to its outer activity

        IncomingHandler(MainActivity target) {
            mTarget = new WeakReference<>(target);
        }

        /**
         * Runs on the thread whose Looper created the handler, the main thread that built the
         * activity's fields, so it may touch views directly. Each case is a message code from the
         * service; messages arriving after the activity has gone are dropped.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final MainActivity target = mTarget.get(); // null once the activity has been destroyed.
            if (target!=null){
                switch (msg.what) {
                    case 0: // service is stopping
                        // Code 0 runs the same unbind, stop and log steps as pressing Disconnect.
                        target.informOfServiceThreadSuicide();
                        break;
                    case 11: // mount points received
                        target.PickAMountPoint();
                        break;
                    case 3: // status update
                        // Status bundle: fix and info texts plus position, elevation, heading and
                        // speed. Missing keys read as null or 0. The position is stored before
                        // ParseCurrentPosition, which reads these fields.
                        Bundle b = msg.getData();

                        target.textFix.setText(b.getString("fix"));
                        target.textInfo1.setText(b.getString("info1"));
                        target.textInfo2.setText(b.getString("info2"));
                        target.textInfo3.setText(b.getString("info3"));
                        target.textInfo4.setText(b.getString("info4"));

                        // Parse latitude/speed info.
                        target.CurrentLatitude=b.getDouble("lat");
                        target.CurrentLongitude=b.getDouble("lon");
                        target.CurrentElevation=b.getFloat("elev");
                        target.CurrentVehicleHeading=b.getDouble("heading");
                        target.CurrentSpeed=b.getDouble("speed");
                        target.ParseCurrentPosition();
                        break;
                    case 6: // append to log
                        target.LogMessage(msg.getData().getString("logappend"));
                        break;
                    case 7: // replace full log
                        target.textLog_setText(msg.getData().getString("logfull"));
                        break;
                    case 5: // progress bar visibility
                        // arg1 of 1 shows a reset progress bar; any other value hides it and
                        // clears the byte count.
                        if (msg.arg1==1) {
                            target.ProgressBar.setProgress(0);
                            target.ProgressBar.setVisibility(View.VISIBLE);
                        } else {
                            target.ProgressBar.setVisibility(View.INVISIBLE);
                            target.textBytes.setText("");
                        }
                        break;
                    case 4: // bytes received
                        int byteCount = msg.arg1;
                        if (byteCount > 0) {
                            // Progress wraps every 4096 bytes: 10000 bytes shows progress 1808,
                            // with "10,000 bytes" in an English locale as the text.
                            target.ProgressBar.setProgress(byteCount % 4096);
                            String bytes = target.df.format(byteCount) + " " +  target.getString(R.string.bytes);
                            target.textBytes.setText(bytes);
                        }
                        break;
                    // Android permissions requests are sent by the NTRIPService, but must be handled by the UI
                    case 901:
                        target.RequestPermissionLocation();
                        break;
                    case 902:
                        target.RequestPermissionFileSave();
                        break;
                }
            }
        }
    }

    /**
     * Appends one line unless logging is paused. Past 4000 characters the log is cut at the first
     * newline within the last 1000: a 4500-character log keeps what follows the first newline
     * after index 3500. With no such newline indexOf gives -1 and substring(0) keeps everything.
     */
    private void LogMessage(String str){
        if (!SuspendLogAppend) {
            if (textLog.getText().toString().length() > 4000){
                String temp = textLog.getText().toString();
                int indexInt = temp.indexOf('\n', (temp.length() - 1000));
                String newtext = temp.substring(indexInt+1);
                textLog.setText(newtext);
            }
            textLog.append("\n" + str);
            // Posted so the scroll happens after the appended line has been laid out.
            svLog.post(() -> svLog.fullScroll(View.FOCUS_DOWN));//scroll to the bottom of the log
        }
    }

    /**
     * bindService is asynchronous, so outMessenger is usually still null here and
     * onServiceConnected sends the opening messages. The block below only runs when an earlier
     * connection is still alive, and it re-sends codes 3 and 7 without registering again.
     */
    void doBindService() {
        bindService(new Intent(this, NTRIPService.class), mConnection, Context.BIND_AUTO_CREATE);
        // The texts switch to Connecting and Disconnect at once, before the connection succeeds.
        textFix.setText(getString(R.string.connecting));
        btnService.setText(getString(R.string.disconnect));

        mIsBound = true;
        //send messages to the service thread here once its been bound and is alive
        if (outMessenger != null) {
            try {
                Message msg = Message.obtain(null, 3, 0, 0);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);
                msg = Message.obtain(null, 7, 0, 0);
                outMessenger.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it.
            }
        }
    }

    /**
     * Returns to the log and, when bound, sends unregister code 2 before unbinding. The status
     * texts, progress and button are reset even when nothing was bound.
     */
    void doUnbindService() {
        ShowStatusLog();
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister!
            if (outMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);//unregister this client
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
        textFix.setText(getString(R.string.disconnected));
        textInfo1.setText("");
        textInfo2.setText("");
        textInfo3.setText("");
        textInfo4.setText("");
        ProgressBar.setVisibility(View.INVISIBLE);
        textBytes.setText("");
        btnService.setText(getString(R.string.connect));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (billingClient != null)
            billingClient.endConnection();

        if (KeepScreenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        try {
            doUnbindService();
        } catch (Throwable t) {
            // Ignore failures while unbinding during teardown.
        }
    }

    /**
     * Bitwise & 1 also works for negative columns: -3 & 1 is 1, while -3 % 2 would be -1.
     */
    boolean isOdd(int Num){
        boolean ReturnValue=false;
        if((Num & 1) !=0){ReturnValue=true;}
        return ReturnValue;
    }

}

/*
 * Builds and shows a planner settings dialog where the user picks a maximum distance on a seek
 * bar, with a colour-map preview that follows the slider and a static legend of visit icons. The
 * dialog and its views are built once, on the first showDialog call, and reused after that. Each
 * showDialog records the starting progress, and Cancel or the hardware back button put the slider
 * back to that value. Apply only forwards to a listener set from outside, which reads the chosen
 * value through getCurrentSeekBarProgress. The hosting context must implement IActivity so that
 * back presses can be routed to this dialog.
 */
package zallatia.controls.planner.configuration;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import zallatia.common.IActivity;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.UnitLengthMeasure;
import zallatia.common.UnitLengthType;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.planner.IPlannerManagerProperties;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.dialog.OnClickListener;

public class PlannerConfigurationDialog {
    /**
     * Every static label is translated once, when the class loads, through the shared Dictionary;
     * the second argument is the fallback text passed with each key.
     */
    private final static String ApplyTranslate=Dictionary.getInstance().translate("243f72ca-21ad-418a-a411-916e7a7d3391","Zastosuj", ContextType.UserMessage);
    private final static String ColorMapDescriptionKmTranslate=Dictionary.getInstance().translate("7461adc1-458d-423e-a261-453a1a7b442b","Kolorystyka oznacza odległość klienta (km) od trasy zaplanowanej na dany dzień.", ContextType.UserMessage);
    private final static String ColorMapDescriptionMiTranslate=Dictionary.getInstance().translate("4c562226-d64d-4b0d-a6df-328cc9ea61a8","Kolorystyka oznacza odległość klienta (mi) od trasy zaplanowanej na dany dzień.", ContextType.UserMessage);
    private final static String ConfigurationTranslate=Dictionary.getInstance().translate("eaee3ade-496c-4678-b0b6-3acb94d456fb","Ustawienia", ContextType.UserMessage);
    private final static String DistanceRangeDescriptionTranslate=Dictionary.getInstance().translate("f76058ab-df84-4709-9874-b865c34487f0","Za pomocą suwaka ustaw maksymalny zakres odległości, w ramach którego planujesz wizyty klientów", ContextType.UserMessage);
    private final static String DistanceRangeTranslate=Dictionary.getInstance().translate("be2b46c5-ee47-461a-965a-84b014b0849d","Zakres odległości", ContextType.UserMessage);
    private final static String KmTranslate=Dictionary.getInstance().translate("a43107ff-cb34-49c1-851f-bbed8194f7bd","km", ContextType.UserMessage);
    private final static String LegendDescriptionTranslate=Dictionary.getInstance().translate("f1aa3f1d-a0e3-40b7-8a60-e341ecdfdb4f","Legenda", ContextType.UserMessage);
    private final static String MiTranslate=Dictionary.getInstance().translate("92dacc98-b879-4690-8ba8-2ff03f1e538c","mi", ContextType.UserMessage);
    private final static String MyVisitTranslate=Dictionary.getInstance().translate("f08d8906-6d37-45ab-8e88-d21f7b6e6c9c","Moje wizyty", ContextType.UserMessage);
    private final static String OthetPHVisitTranslate=Dictionary.getInstance().translate("b7c41094-ebd8-494a-ba29-5a5525d19781","Wizyty innych przedstawicieli", ContextType.UserMessage);
    private final static String RAOSugestionTranslate=Dictionary.getInstance().translate("9de166c7-d588-4a62-ab05-2a8c509ec381","Sugestia RAO", ContextType.UserMessage);
    private final static String SatysfiedSugestionByMeTranslate=Dictionary.getInstance().translate("6e319c67-b4f6-40fe-8af5-9149ce6d64ff","Sugestia spełniona przeze mnie", ContextType.UserMessage);
    private final static String SatysfiedSugestionByOtherPHTranslate=Dictionary.getInstance().translate("dbfc9bae-5eda-4d64-9bc9-8e100675251b","Sugestia spełniona przez innego przedstawiciela", ContextType.UserMessage);



    /**
     * Paddings are scaled once through DisplayMeasure at class load and shared by every view the
     * dialog builds.
     */
    private final static int HorizontalPadding=DisplayMeasure.getInstance().scalePixelLength(11);
    private final static int TopLegendPadding=DisplayMeasure.getInstance().scalePixelLength(6);
    private final static int TopPadding=DisplayMeasure.getInstance().scalePixelLength(14);
    private final static int TopSmallPadding=DisplayMeasure.getInstance().scalePixelLength(9);


    private final Context _context;
    private final IPlannerManagerProperties _properties;
    /**
     * The slider bounds are fixed in the constructor, so the distance range is set once per
     * instance and is never read again from the properties.
     */
    private final Integer _maxSeekBarValue;
    private final Integer _minSeekBarValue;
    /**
     * Stays null until createDialog runs; _seekBar and _colorMapView are created inside the same
     * call, so all three become non-null together.
     */
    private Dialog _dialog;
    private zallatia.controls.SeekBar _seekBar;
    /**
     * The progress value passed to the latest showDialog; Cancel and back restore the slider to
     * this value.
     */
    private Integer _originalCurrentSeekBarProgress;
    /**
     * Optional callback for Apply; it receives a null view, so it must not rely on its argument.
     */
    private View.OnClickListener _applyClicked;

    private ColorMapView _colorMapView;

    /**
     * Fallback slider bounds, used only when no properties object is given: a range of 10 to 200.
     */
    private final static int MaxSeekBarValue=200;
    private final static int MinSeekBarValue=10;

    public PlannerConfigurationDialog(Context context, IPlannerManagerProperties properties){
        _context=context;
        _properties=properties;
        // With properties present, the bounds come from getMaxDistance and getMinDistance
        // truncated by intValue, so a maximum of 150.7 becomes 150.
        _maxSeekBarValue=(properties==null) ? MaxSeekBarValue : properties.getMaxDistance().intValue();
        _minSeekBarValue=(properties==null) ? MinSeekBarValue : properties.getMinDistance().intValue();
    }

    /**
     * Returns true every time after delegating, whether or not an outside apply listener is set.
     */
    private final OnClickListener _applyListener=new OnClickListener() {
        @Override
        public boolean onClick(View v) {
            handleApplyClicked();
            return true;
        }
    };

    /**
     * Keeps the colour map's upper limit equal to the slider position, so dragging to 80 redraws
     * the map for a range of 80 units. The null check guards against a progress event arriving
     * before the colour map exists.
     */
    private final SeekBar.OnSeekBarChangeListener _seekBarChanged =new SeekBar.OnSeekBarChangeListener(){
        @Override
        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
            if(_colorMapView!=null)
                _colorMapView.setMaxValue(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar sb) {}

        @Override
        public void onStopTrackingTouch(SeekBar sb) {}
    };

    /**
     * Registered with the activity in showDialog so that back presses are offered to this dialog
     * first.
     */
    private final OnBackButtonPressed _onBackButtonPressed=new OnBackButtonPressed() {
        @Override
        public boolean pressed() throws Exception {
            return handleBackButtonPressed();
        }
    };

    /**
     * Cancel reverts the slider and then returns true, matching the apply listener.
     */
    private final OnClickListener _cancelListener=new OnClickListener() {
        @Override
        public boolean onClick(View v) throws Exception {
            handleCancelClicked();
            return true;
        }
    };

    /**
     * Valid only after showDialog has built the views; before that _seekBar is null and this call
     * throws a NullPointerException.
     */
    public Integer getCurrentSeekBarProgress(){
        return _seekBar.getProgress();
    }

    public void setApplyClicked(View.OnClickListener applyClicked){
        _applyClicked=applyClicked;
    }

    /**
     * Call order matters: the dialog is built if needed, the incoming value is saved for a later
     * revert, and only then is the progress applied. The progress is posted to the seek bar's
     * message queue instead of being set directly, so it runs after the current call completes. On
     * a first show this means the fresh views get the value after showDialog returns, and the
     * colour map is invalidated in the same task so it redraws with the new limit.
     */
    public void showDialog(final Integer currentSeekBarProgress) throws Exception{
        if(_dialog==null)
            createDialog();
        storeSettings(currentSeekBarProgress);
        _seekBar.post(new Runnable() {
            @Override
            public void run() {
                _seekBar.setProgress(currentSeekBarProgress);
                _colorMapView.postInvalidate();
            }
        });
        // Throws ClassCastException if the context does not implement IActivity; the back handler
        // is registered with a second argument of 0 on every show.
        IActivity activity=(IActivity)_context;
        activity.setOnBackButtonPressed(_onBackButtonPressed,0);
        _dialog.show();
    }

    /**
     * Apply does not refresh the saved original value; the next showDialog replaces it anyway.
     */
    protected void handleApplyClicked(){
        if(_applyClicked!=null)
            _applyClicked.onClick(null);
    }

    /**
     * Puts the slider back to the value saved by the last showDialog. Before any show this
     * dereferences a null _seekBar.
     */
    protected void handleCancelClicked(){
        _seekBar.setProgress(_originalCurrentSeekBarProgress);
    }

    /**
     * Lays out the content top to bottom: colour-map title and description, colour-map view,
     * spacer, distance-range title and description, slider, spacer, then the legend. The
     * LinearLayout is wrapped in a ScrollView so that tall content still fits on small screens.
     */
    private ScrollView createContentView() throws Exception {
        ScrollView scrollView=new ScrollView(_context);
        LinearLayout result=new LinearLayout(_context);
        result.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        result.setOrientation(LinearLayout.VERTICAL);
        result.setPadding(0,0,0,0);
        result.setBackgroundColor(0xFFEEF0F1);

        Label colorMapLabel=new Label(_context);
        colorMapLabel.setText(ColorMapTranslate);
        colorMapLabel.setTypeface(1);
        colorMapLabel.setPadding(HorizontalPadding,TopPadding,HorizontalPadding,0);
        result.addView(colorMapLabel, android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        // The unit is read once, when the views are built; because the dialog is cached, the
        // description and slider suffix keep this unit for the life of the instance.
        boolean kilometersUnitMeasure=getUnitLengthType().equals(UnitLengthType.Km);

        Label colorMapDescriptionLabel=new Label(_context);
        colorMapDescriptionLabel.setText((kilometersUnitMeasure)
                ? ColorMapDescriptionKmTranslate
                : ColorMapDescriptionMiTranslate);
        colorMapDescriptionLabel.setPadding(HorizontalPadding,TopSmallPadding,HorizontalPadding,0);
        result.addView(colorMapDescriptionLabel, android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        // With properties present, the colour map uses their close, medium and far colours;
        // otherwise it uses ColorMapView's own default constructor.
        if(_properties!=null)
            _colorMapView=new ColorMapView(_context,_properties.getCloseCircleColor(),_properties.getMediumCircleColor(),_properties.getFarCircleColor());
        else
            _colorMapView=new ColorMapView(_context);
        android.view.ViewGroup.LayoutParams params=new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        _colorMapView.setPadding(HorizontalPadding,TopPadding,HorizontalPadding,TopPadding);
        result.addView(_colorMapView,params );

        VerticalSpacer spacer=new VerticalSpacer(_context);
        result.addView(spacer,android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        Label distanceRangeLabel=new Label(_context);
        distanceRangeLabel.setText(DistanceRangeTranslate);
        distanceRangeLabel.setTypeface(1);
        distanceRangeLabel.setPadding(HorizontalPadding,TopPadding,HorizontalPadding,0);
        result.addView(distanceRangeLabel, android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        Label distanceRangeDescriptionLabel=new Label(_context);
        distanceRangeDescriptionLabel.setText(DistanceRangeDescriptionTranslate);
        distanceRangeDescriptionLabel.setPadding(HorizontalPadding,TopSmallPadding,HorizontalPadding,TopSmallPadding);
        result.addView(distanceRangeDescriptionLabel, android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        // The slider is created after _colorMapView, so its change listener always finds the
        // colour map already assigned.
        _seekBar=new zallatia.controls.SeekBar(_context);
        _seekBar.setValuesSuffix((kilometersUnitMeasure) ? KmTranslate : MiTranslate);
        // The bounds come from the constructor, either the property values or the 10 to 200
        // defaults.
        _seekBar.setMin(_minSeekBarValue);
        _seekBar.setMax(_maxSeekBarValue);
        _seekBar.setOnChangeListener(_seekBarChanged);
        result.addView(_seekBar, android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        VerticalSpacer spacer2=new VerticalSpacer(_context);
        result.addView(spacer2,android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        result.addView(createLegendView(),android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        scrollView.addView(result,android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        return scrollView;
    }

    /**
     * This instance field is translated on every construction, unlike the static labels. Instance
     * initialisers run before the constructor body, so it is set before createContentView can read
     * it, even though it is declared below.
     */
    private final String ColorMapTranslate=Dictionary.getInstance().translate("3bf8a371-d899-4fe4-bf65-d8fdb0f771dd","Mapa kolorów", ContextType.UserMessage);

    /**
     * The null check makes repeated calls harmless, so the builder and content views are created
     * at most once per instance.
     */
    private void createDialog() throws Exception {
        if(_dialog==null){
            Dialog.Builder dialogBuilder=new Dialog.Builder(_context);
            dialogBuilder.setTitle(ConfigurationTranslate);
            dialogBuilder.setDialogFullscreen(false);
            dialogBuilder.setButtonsOnActionBar(false);
            dialogBuilder.setTitleIcon(R.drawable.ico_konf_kolumn);
            // Apply and Cancel are wired to this class's handlers; the apply button label is set
            // after the content view has been added.
            dialogBuilder.setActionButtonListener(_applyListener);
            dialogBuilder.setCancelButtonListener(_cancelListener);
            // Building the content also assigns _seekBar and _colorMapView, which showDialog uses
            // straight after createDialog returns.
            ScrollView contentView=createContentView();
            dialogBuilder.setContentView(contentView);
            dialogBuilder.setActionButtonText(ApplyTranslate);
            _dialog=dialogBuilder.create();
        }
    }

    /**
     * Builds a vertical legend of five rows, each an icon drawable followed by its label with a
     * left gap of HorizontalPadding. The first row sits below the heading with TopPadding; the
     * following rows use the smaller TopLegendPadding. The panel's bottom padding separates it
     * from the end of the scroll view.
     */
    private View createLegendView(){
        Panel legendPanel=new Panel(_context);
        legendPanel.setOrientation(LinearLayout.VERTICAL);
        legendPanel.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        legendPanel.setPadding(0,0,0,TopSmallPadding);

        Label legendLabel = new Label(_context);
        legendLabel.setText(LegendDescriptionTranslate);
        legendLabel.setPadding(HorizontalPadding,TopPadding,HorizontalPadding,0);
        legendLabel.setTypeface(1);
        legendPanel.addView(legendLabel,android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout myVisitLayout=new LinearLayout(_context);
        myVisitLayout.setPadding(HorizontalPadding,TopPadding,HorizontalPadding,0);
        myVisitLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Vertical centring lines the label text up with the middle of the icon, whatever the
        // drawable's height.
        myVisitLayout.setGravity(Gravity.CENTER_VERTICAL);
        legendPanel.addView(myVisitLayout,android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView myVisitImageView = new ImageView(_context);
        myVisitImageView.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.mojawizyta));
        myVisitLayout.addView(myVisitImageView);

        Label myVisitLabel=new Label(_context);
        myVisitLabel.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        myVisitLabel.setPadding(HorizontalPadding,0,0,0);
        myVisitLabel.setText(MyVisitTranslate);
        myVisitLayout.addView(myVisitLabel);

        // The row for other representatives' visits follows the same icon-plus-label pattern as
        // the one above it.
        LinearLayout otherPHLayout=new LinearLayout(_context);
        otherPHLayout.setPadding(HorizontalPadding,TopLegendPadding,HorizontalPadding,0);
        otherPHLayout.setOrientation(LinearLayout.HORIZONTAL);
        otherPHLayout.setGravity(Gravity.CENTER_VERTICAL);
        legendPanel.addView(otherPHLayout,android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView otherPHImageView = new ImageView(_context);
        otherPHImageView.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.wizytainnegoph));
        otherPHLayout.addView(otherPHImageView);

        Label otherPHLabel=new Label(_context);
        otherPHLabel.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        otherPHLabel.setPadding(HorizontalPadding,0,0,0);
        otherPHLabel.setText(OthetPHVisitTranslate);
        otherPHLayout.addView(otherPHLabel);

        // Rows for suggestions, and for suggestions satisfied by this user or by another
        // representative, repeat the pattern with their own drawables and labels.
        LinearLayout raoSugestionLayout=new LinearLayout(_context);
        raoSugestionLayout.setPadding(HorizontalPadding,TopLegendPadding,HorizontalPadding,0);
        raoSugestionLayout.setOrientation(LinearLayout.HORIZONTAL);
        raoSugestionLayout.setGravity(Gravity.CENTER_VERTICAL);
        legendPanel.addView(raoSugestionLayout,android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView raoSugestionImageView = new ImageView(_context);
        raoSugestionImageView.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.legendasugestiarao));
        raoSugestionLayout.addView(raoSugestionImageView);

        Label raoSugestionLabel=new Label(_context);
        raoSugestionLabel.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        raoSugestionLabel.setPadding(HorizontalPadding,0,0,0);
        raoSugestionLabel.setText(RAOSugestionTranslate);
        raoSugestionLayout.addView(raoSugestionLabel);

        LinearLayout satysfiedSugestionByMeLayout=new LinearLayout(_context);
        satysfiedSugestionByMeLayout.setPadding(HorizontalPadding,TopLegendPadding,HorizontalPadding,0);
        satysfiedSugestionByMeLayout.setOrientation(LinearLayout.HORIZONTAL);
        satysfiedSugestionByMeLayout.setGravity(Gravity.CENTER_VERTICAL);
        legendPanel.addView(satysfiedSugestionByMeLayout,android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView satysfiedSugestionByMeImageView = new ImageView(_context);
        satysfiedSugestionByMeImageView.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.legendasugestiaraospelnionaprzezemnie));
        satysfiedSugestionByMeLayout.addView(satysfiedSugestionByMeImageView);

        Label satysfiedSugestionByMeLabel=new Label(_context);
        satysfiedSugestionByMeLabel.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        satysfiedSugestionByMeLabel.setPadding(HorizontalPadding,0,0,0);
        satysfiedSugestionByMeLabel.setText(SatysfiedSugestionByMeTranslate);
        satysfiedSugestionByMeLayout.addView(satysfiedSugestionByMeLabel);

        LinearLayout satysfiedSugestionByOtherPHLayout=new LinearLayout(_context);
        satysfiedSugestionByOtherPHLayout.setPadding(HorizontalPadding,TopLegendPadding,HorizontalPadding,0);
        satysfiedSugestionByOtherPHLayout.setOrientation(LinearLayout.HORIZONTAL);
        satysfiedSugestionByOtherPHLayout.setGravity(Gravity.CENTER_VERTICAL);
        legendPanel.addView(satysfiedSugestionByOtherPHLayout,android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView satysfiedSugestionByOtherPHImageView = new ImageView(_context);
        satysfiedSugestionByOtherPHImageView.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.legendasugestiaraospelnionaprzezph));
        satysfiedSugestionByOtherPHLayout.addView(satysfiedSugestionByOtherPHImageView);

        Label satysfiedSugestionByOtherPHLabel=new Label(_context);
        satysfiedSugestionByOtherPHLabel.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        satysfiedSugestionByOtherPHLabel.setPadding(HorizontalPadding,0,0,0);
        satysfiedSugestionByOtherPHLabel.setText(SatysfiedSugestionByOtherPHTranslate);
        satysfiedSugestionByOtherPHLayout.addView(satysfiedSugestionByOtherPHLabel);

        return legendPanel;
    }

    /**
     * Delegates to the shared UnitLengthMeasure singleton. createContentView compares the result
     * with UnitLengthType.Km, and any other value selects the mile texts.
     */
    private UnitLengthType getUnitLengthType() throws Exception {
        return UnitLengthMeasure.getInstance().getUnitLengthMeasure();
    }

    /**
     * Returns true only while the dialog exists and is showing; in that case the slider is
     * reverted and the dialog dismissed. Otherwise it returns false so that the back press is not
     * claimed by this dialog.
     */
    private boolean handleBackButtonPressed(){
        boolean result=(_dialog!=null) && _dialog.isShowing();
        if(result){
            handleCancelClicked();
            _dialog.dismiss();
        }
        return result;
    }

    /**
     * Saves the value that Cancel and back restore; it is replaced on every showDialog.
     */
    private void storeSettings(final Integer currentSeekBarProgress){
        _originalCurrentSeekBarProgress=currentSeekBarProgress;
    }

}

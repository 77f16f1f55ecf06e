/*
 * Shows a survey through an HTML presentation and passes save and close requests to a
 * SurveyViewPresenter. The constructor builds the web view, gives it the survey and its client
 * party role as context data, opens the presentation file and sets the activity title. The
 * page-navigation, validation and restore callbacks are left empty, so page state is not tracked
 * here.
 */
package mobile.touch.core.staticcontainers.survey;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import zallatia.common.files.IBinaryFile;

import mobile.touch.controls.html.HTMLView;
import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyDefinition;
import mobile.touch.domain.entity.survey.SurveyPage;

public class SurveyHTMLView extends LinearLayout implements ISurveyView, ISurveyPageView, IViewSwitcherChild, IHTMLWindow
{
  /**
   * Created once in the constructor with this view as its ISurveyView, so the presenter can call
   * back into getContext and handleSaveAndLock.
   */
  private final SurveyViewPresenter _presenter;
  private HTMLView _webView;
  private Survey _survey;
	
	public SurveyHTMLView(Context context, Survey survey, AttributeBinaryValue rtfPresentation)
      throws Exception
  {
    super(context);
    
    this._survey = survey;
    // The survey is stored first because the presenter and every later initialization step read
    // it.
    this._presenter = new SurveyViewPresenter(this, this._survey);
    
    this.initialize(rtfPresentation);
  }
  
  @Override
  public void backButtonClicked()
    throws Exception
  {
    this._webView.onBackPressed();
  }
  
  @Override
  public void cancel()
    throws Exception
  {
    this.close();
  }
  
  @Override
  public void close()
    throws Exception
  {
    // Cancel goes through this same presenter call with false.
    this._presenter.close(false);
  }
  
  @Override
  public void handleActionButton()
    throws Exception
  {
  }

  @Override
  public void handleBackClicked()
    throws Exception
  {
  }
  
  @Override
  public void handleSaveAndLock()
    throws Exception
  {
  }

  @Override
  public boolean isValidating()
  {
    // Always false, so this view never reports that it is in a validation state.
    return false;
  }

  @Override
  public void refreshAfterContentChanged()
    throws Exception
  {
  }

  @Override
  public void restored()
  {
  }

  @Override
  public void save()
    throws Exception
  {
    // A finished survey is not saved again.
    if(!this._survey.isDoneSurvey())
    {
      this._presenter.handleSave();
    }
  }

  @Override
  public void saveAndBlock()
    throws Exception
  {
    if(!this._survey.isDoneSurvey())
    {
      // The same done check as save applies here, and true is passed on to the presenter's
      // save-and-lock.
      this._presenter.handleSaveAndLock(true);
    }
  }

  @Override
  public void setCurrentPage(int pageNumber, int amountOfPages)
  {
  }

  @Override
  public void setSurveyPage(SurveyPage newSurveyPage, boolean showValidateButton, boolean visited)
    throws Exception
  {
  }
  
  /**
   * Add context data from survey.
   */
  public void setupContextData()
    throws Exception
  {
    this._webView.addContextData(this._survey);
    
    PartyRole clientPartyRole = this._survey.getClientPartyRole();
    this._webView.addContextData(clientPartyRole);
  }

  /**
   * Initialize control.
   */
  private void initialize(AttributeBinaryValue htmlPresentation)
    throws Exception
  {
    // The order matters: the context data and the file both need the web view to exist, and the
    // title is set last.
    this.setupWebView();
    this.setupContextData();
    this.openHTMLFile(htmlPresentation); 
    this.setupSurveyTitle();
  }
  
  /**
   * Open survey HTML presentation.
   */
  private void openHTMLFile(IBinaryFile binaryDataFile)
  {
    this._webView.openHTMLFile(binaryDataFile);
  }
  
  /**
   * Set the survey title.
   */
  private void setupSurveyTitle()
  {
    SurveyDefinition surveyDefinition = this._survey.getSurveyDefinition();
    // The activity title comes from the survey definition's name; the cast below requires the
    // context to be an Activity.
    String surveyDefinitionName = surveyDefinition.getName();
    
    ((Activity)this.getContext()).setTitle(surveyDefinitionName);
  }

  /**
   * Setup web view.
   */
  private void setupWebView()
    throws Exception
  {
    this._webView = new HTMLView(this.getContext(), this);
    this.addView(this._webView);
    // The layout fills its parent in both directions.
    this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }
}

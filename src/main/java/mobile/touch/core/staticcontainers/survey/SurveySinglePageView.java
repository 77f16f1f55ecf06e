/*
 * Shows one survey page on its own screen and hands closing, the lock dialog and saving to a
 * SurveyViewPresenter built for the same survey. The next arrow closes a finished survey and
 * otherwise opens the lock dialog. The previous arrow closes at once for a finished survey or a
 * review, and otherwise asks before closing without saving. handleSaveAndLock validates every page
 * and passes the combined outcome to the presenter. The click listeners pass any exception to
 * ExceptionHandler instead of letting it reach the dialog code.
 */
package mobile.touch.core.staticcontainers.survey;

import android.content.Context;
import android.view.View;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.ValidationChecker;
import zallatia.controls.QuestionDialog;

import mobile.touch.core.R;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyPage;

/**
 * Page view used when only one page of the survey is shown. There is no survey view behind it, so
 * the next arrow ends the survey (save choice) and back or the previous arrow leaves it.
 */
public class SurveySinglePageView extends SurveyPageView implements ISurveyView {

    /**
     * Looked up once when the class is initialized and shared by all instances.
     */
    private static final String EndSurveyMessage = Dictionary.getInstance().translate("902ee7d5-a132-4701-82a2-a6ffce182baf", "Czy na pewno chcesz opuścić ankietę? Wszystkie niezapisane zmiany zostaną utracone!", ContextType.UserMessage);
    private static final String EndSurveyTitle = Dictionary.getInstance().translate("b9fa10b1-30b9-4eee-8822-b61499fde54d", "Ostrzeżenie", ContextType.UserMessage);
    private static final String EndWizardCancelText = Dictionary.getInstance().translate("f9c05374-6bce-4485-a7cb-3f15d176d97a", "Wróć do edycji", ContextType.UserMessage);
    private static final String EndWizardConfirmText = Dictionary.getInstance().translate("17c05b53-b6f9-435e-abf8-b924ed3eb479", "Anuluj i nie zapisuj", ContextType.UserMessage);

    private final SurveyViewPresenter _presenter;

    private final zallatia.controls.dialog.OnClickListener _endClicked = new zallatia.controls.dialog.OnClickListener() {

        @Override
        public boolean onClick(View v) {
            try {
                SurveySinglePageView.this.handleEndClicked();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }

            return true;
        }
    };

    private final zallatia.controls.dialog.OnClickListener _leaveClicked = new zallatia.controls.dialog.OnClickListener() {

        @Override
        public boolean onClick(View v) {
            try {
                SurveySinglePageView.this.handleBackClicked();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }

            return true;
        }
    };

    /**
     * Runs only from the confirmation dialog; it passes false to close, the same flag the other
     * close paths use.
     */
    private final zallatia.controls.dialog.OnClickListener _leaveConfirmed = new zallatia.controls.dialog.OnClickListener() {

        @Override
        public boolean onClick(View v) {
            try {
                SurveySinglePageView.this._presenter.close(false);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }

            return true;
        }
    };

    public SurveySinglePageView(Context context, Survey survey, SurveyPage surveyPage) throws Exception {
        // context must be a TouchActivity: right after this call it is cast to set the window
        // title.
        super(context, survey);
        ((TouchActivity) context).setWindowTitle(Title);

        this._presenter = new SurveyViewPresenter(this, survey);

        // Both arrows are rerouted: next ends the survey, previous leaves it.
        this.setOnNextClickListener(this._endClicked);
        this.setOnPreviousClickListener(this._leaveClicked);

        this.setSurveyPage(surveyPage, survey.isDoneSurvey(), false);
        // Reports this page as page 1 of 1.
        this.setCurrentPage(1, 1);
    }

    /**
     * Leaves the survey. An unfinished survey that is not a review asks first, because unsaved
     * answers are lost.
     */
    @Override
    public void handleBackClicked() throws Exception {
        if (this._survey.isDoneSurvey() || this._survey.getIsReview()) {
            this._presenter.close(false);
        } else {
            // The survey closes only through _leaveConfirmed, which is handed to the dialog; this
            // method itself returns without closing.
            new QuestionDialog().showDialog(this.getContext(), EndSurveyTitle, EndSurveyMessage, this._leaveConfirmed, EndWizardConfirmText,
                    null, EndWizardCancelText, this.getResources().getDrawable(R.drawable.warning));
        }
    }

    /**
     * Validates every page of the survey, hidden ones included, as the survey view does before
     * locking.
     */
    @Override
    public void handleSaveAndLock() throws Exception {
        // Every page is validated, even after one fails, because &= does not short-circuit; e.g.
        // error counts null, 0 and 2 give true, true, then false.
        boolean canBeSaved = true;

        for (SurveyPage item : this._survey.getSurveyPageCollection()) {
            Integer errorCount = ValidationChecker.getErrorCount(item.validate());

            canBeSaved &= (errorCount == null || errorCount == 0);
        }

        this._presenter.handleSaveAndLock(canBeSaved);
    }

    private void handleEndClicked() throws Exception {
        // A finished survey closes directly, without the lock dialog.
        if (this._survey.isDoneSurvey()) {
            this._presenter.close(false);
        } else {
            this._presenter.showLockDialog();
        }
    }
}

/*
 * Connects a WebAddressesView control to the component framework, building on the shared
 * addresses-view mediator. initialize sets up the base mediator and forwards each single click to
 * the component as an observable Click action. It also installs a validation callback that the
 * control calls to check its properties, then applies layout last. The callback itself validates
 * nothing: each of its methods sends the request to a matching validation method on this mediator.
 * setObject stores the control that getControl later casts, so it must be called before
 * initialize.
 */
package mobile.touch.component.componentmediator;

import android.view.View;

import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnControlValidation;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.events.OnSingleClickListener;

import mobile.touch.controls.address.web.WebAddressesView;

import neon.core.component.ObservableActionType;

public class ComponentWebAddressesViewMediator
    extends ComponentBaseAddressesViewMediator {
  @Override
  public void initialize(IControlContainer controlContainer,
      LayoutData layoutData) throws Exception {
    WebAddressesView control = this.getControl();

    this.initialize();

    control.setOnClickListener(new OnSingleClickListener() {

      @Override
      public void onSingleClick(View v) {
        try {
          ComponentWebAddressesViewMediator.this
              .passActionToComponent(ObservableActionType.Click);
        }
        catch (Exception e) {
          ExceptionHandler.handleException(e);
        }
      }

    });

    // The five callback methods map one to one. The overload with an algorithm id goes to
    // validateComponentWithAlgorithm and the plain one to validateComponent. The rule overloads go
    // to validateComponentRule, or to validateComponentWithRule when a rule id is given.
    control.setOnControlValidation(new OnControlValidation() {
      @Override
      public String evaluateRule(String script) throws Exception {
        // Rule scripts supplied by the control are evaluated by the mediator.
        return ComponentWebAddressesViewMediator.this.evaluateRules(script);
      }

      @Override
      public PropertyValidation validateControlProperty(IControl validatedControl,
          Integer validationAlgorithmId, String propertyName, Object propertyValue)
          throws Exception {
        // The caller's control, algorithm id, property name and value are passed on unchanged.
        PropertyValidation propertyValidation =
            ComponentWebAddressesViewMediator.this.validateComponentWithAlgorithm(
                validatedControl, validationAlgorithmId, propertyName, propertyValue);
        return propertyValidation;
      }

      @Override
      public PropertyValidation validateControlProperty(IControl validatedControl,
          String propertyName, Object propertyValue)
          throws Exception {
        PropertyValidation propertyValidation =
            ComponentWebAddressesViewMediator.this.validateComponent(validatedControl, propertyName,
                propertyValue);
        return propertyValidation;
      }

      @Override
      public PropertyValidation validateRuleControlProperty(IControl validatedControl,
          String propertyName, Object propertyValue)
          throws Exception {
        // Rule validation without a rule id.
        PropertyValidation propertyValidation =
            ComponentWebAddressesViewMediator.this.validateComponentRule(validatedControl,
                propertyName, propertyValue);
        return propertyValidation;
      }

      @Override
      public PropertyValidation validateRuleControlProperty(IControl validatedControl,
          Integer validationRuleId, String propertyName, Object propertyValue) throws Exception {
        // Rule validation for one specific rule id.
        PropertyValidation propertyValidation =
            ComponentWebAddressesViewMediator.this.validateComponentWithRule(validatedControl,
                validationRuleId, propertyName,
                propertyValue);
        return propertyValidation;
      }
    });

    // Layout is applied only after the listeners are attached.
    this.setLayoutProperties(controlContainer, layoutData);
  }

  @Override
  public void setObject(Object object) {
    // Any object other than a WebAddressesView makes this cast throw ClassCastException.
    _control = (WebAddressesView) object;
  }

  /**
   * Every property id and value is ignored.
   */
  @Override
  public void setObjectProperty(int propertyId, String value)
      throws LibraryException {

  }

  /**
   * Overrides the base mediator's accessor so that it returns the stored control typed as a
   * WebAddressesView.
   */
  @Override
  WebAddressesView getControl() {
    return (WebAddressesView) _control;
  }
}

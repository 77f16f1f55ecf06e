/*
 * Shows one decimal input per target of a communication, skipping KPI targets and targets whose
 * template availability rule evaluates false. refresh takes the first entity of the passed data as
 * the communication, loads its targets and rebuilds the vertical list. Each input is bound to its
 * target's value and is disabled when the target has a template structure level, or when the
 * communication carries a rejected, executed or not-realized status marker. After building, the
 * view hides itself and its parent when it added nothing and is the parent's only child.
 */
package mobile.touch.controls;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IControl;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Binding;
import zallatia.controls.Panel;
import zallatia.controls.textbox.NumericTextBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.target.Target;
import mobile.touch.domain.entity.target.TargetStereotype;

import neon.core.rules.RulesManager;

public class TargetBagListView extends Panel
{
    /**
     * Set by refresh and read by createChoiceControl for status markers; targets only come from a
     * non-null communication, so it is set whenever a control is built.
     */
    private Communication _communication;
    private Context _context;
    /**
     * Availability rule results keyed by rule set id; never cleared, so a result computed once is
     * reused by every later rebuild of this view.
     */
    private SparseBooleanArray _rulesArray = new SparseBooleanArray();
    private ArrayList<Target> _targets = new ArrayList<Target>();

    public TargetBagListView(Context context)
    {
        super(context);

        this.initialize(context);
    }

    public void refresh(EntityData entityData) throws Exception
    {
        // Clearing first means a null communication leaves an empty list, so buildList then adds
        // no controls.
        _targets.clear();
        _communication = (Communication) entityData.getFirstEntity();

        if (_communication != null)
        {
            _targets = _communication.loadTargets(true);
        }

        buildList();
    }

    private void buildList() throws Exception
    {
        clear();

        // Counts added controls; it is both the position given to each ControlLayoutInfo and the
        // emptiness test for hiding below. Example: targets KPI, A (rule true), B (rule false), C
        // (rule true) give A position 0, C position 1 and a final count of 2.
        int inxCounter = 0;
        boolean enableRule = true;
        boolean isVisible = true;

        for (Target target : _targets)
        {
            if ((target.getTargetTemplate().getTargetStereotype() != TargetStereotype.KPI))
            {
                int ruleId = target.getTargetTemplate().getAvailabilityRuleSetId();

                // Rule results are cached per rule id
                if (_rulesArray.indexOfKey(ruleId) > -1)
                {
                    enableRule = _rulesArray.get(ruleId);
                }
                else
                {
                    // Evaluated against the target template; the result is stored so later targets
                    // sharing the rule id skip evaluation.
                    enableRule = RulesManager.getInstance().calculateFromRule(ruleId, true, target.getTargetTemplate());
                    _rulesArray.append(ruleId, enableRule);
                }

                if (enableRule)
                {
                    Panel controlContainer = new Panel(_context);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    controlContainer.setLayoutParams(layoutParams);

                    IControl choiceControl = this.createChoiceControl(target);
                    ControlLayoutInfo controlLayoutInfo = new ControlLayoutInfo(inxCounter, null);
                    this.addControl(choiceControl, controlLayoutInfo);

                    inxCounter = inxCounter + 1;
                }
            }
        }

        // Visibility is only changed while the view is attached; a detached view keeps its current
        // visibility.
        ViewGroup parentControl = (ViewGroup) this.getParent();

        if (parentControl != null)
        {
            // When controls were added, both views are shown again; an empty list hides only when
            // this is the parent's single child.
            if ((parentControl.getChildCount() == 1) && (inxCounter == 0))
            {
                isVisible = false;
            }

            this.setVisible(isVisible);

            if (parentControl instanceof Panel)
            {
                ((Panel) parentControl).setVisible(isVisible);
            }
        }
    }

    /**
     * Failures are passed to ExceptionHandler instead of thrown, so one target's failed binding
     * does not stop the rest of the list.
     */
    private void createBinding(Target target, NumericTextBox control, String entityMapping, String valueMapping)
    {
        try
        {
            Binding binding = new Binding(target, control, entityMapping, valueMapping);
            control.addBinding(binding);
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }
    }

    private IControl createChoiceControl(final Target target) throws Exception
    {
        IControl view = null;

        String name = target.getTargetTemplateName();

        List<StatusMarkerDefinition> acquireMarker = _communication.getStatusMarker();

        boolean isEnabled = true;

        Iterator<StatusMarkerDefinition> iter = acquireMarker.iterator();

        // Targets with a template structure level are always read-only; others stay editable until
        // a blocking marker is found.
        if (target.getTargetTemplateStructureLevelId() == null)
        {
            // Stops at the first marker equal to Rejected, Executed or NotRelized, leaving
            // isEnabled false; with no markers the input stays enabled.
            while (isEnabled && iter.hasNext())
            {
                StatusMarkerDefinition nextMarker = iter.next();

                int acquireMarkerState = nextMarker.getValue();

                isEnabled = acquireMarkerState != StatusMarkerDefinition.Rejected.getValue()
                        && acquireMarkerState != StatusMarkerDefinition.Executed.getValue() && acquireMarkerState != StatusMarkerDefinition.NotRelized.getValue();
            }
        }
        else
        {
            isEnabled = false;
        }

        NumericTextBox targetValueControl = new NumericTextBox(_context);
        targetValueControl.setIsDecimal(true);
        targetValueControl.setVisibility(View.VISIBLE);
        targetValueControl.setDialogMode(true);
        targetValueControl.setLabelText(name);
        targetValueControl.setEmptyDefaultValue(true);
        targetValueControl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        targetValueControl.setEnabled(isEnabled);
        targetValueControl.setMinValue(BigDecimal.ZERO);

        // Links the target's TargetValue field to the box's BigDecimalValue property.
        this.createBinding(target, targetValueControl, "TargetValue", "BigDecimalValue");

        view = targetValueControl;

        return view;
    }

    private void initialize(Context context)
    {
        _context = context;

        this.setOrientation(LinearLayout.VERTICAL);
    }
}

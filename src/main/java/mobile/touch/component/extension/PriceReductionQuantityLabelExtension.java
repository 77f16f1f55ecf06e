/*
 * Replaces a label's text with a styled caption: the translated Quantity word followed by a red
 * superscript asterisk. afterObjectPropertiesSet takes the Label held by the component's mediator
 * and sets the text built by getUIQuantityLabelText on it; the other hooks do nothing.
 */
package mobile.touch.component.extension;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import zallatia.common.SpannableTextUtils;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.controls.Label;

import java.util.List;

public class PriceReductionQuantityLabelExtension extends BaseComponentCustomExtension
{	
	/**
	 * Translated once when the class loads, so every instance shows the text resolved at that
	 * moment.
	 */
	private static final String Quantity = Dictionary.getInstance().translate(
		       "66ffee2c-39fe-49b2-a4bd-4a953d766833",
		       "ilość",
		       ContextType.UserMessage);
	
	/**
	 * Assigned in afterObjectPropertiesSet; no other hook reads it.
	 */
	private Label _control;
	
	public PriceReductionQuantityLabelExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void afterAction(EntityData componentData, int actionType)
			throws Exception
	{

	}

	@Override
	public void afterInitialization()
			throws Exception
	{

	}

	@Override
	public void afterInitializeChildren()
	{

	}

	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
		final ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();
		_control = (Label)componentObjectMediator.getObject();
		final CharSequence labelContent = getUIQuantityLabelText();
		_control.setText(labelContent);
	}
	
	@Override
	public EntityData afterProcessComponentData(Action action,
			EntityData componentData)
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData componentData, Action action)
			throws Exception
	{
		
	}

	@Override
	public void beforeOnActionsDone(List<Integer> listActionTypeId)
			throws Exception
	{
		
	}

	@Override
	public boolean isReplaceAction(int actionType)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData componentData, int actionType)
	{
		
	}
	
	/**
	 * Builds caption, space and asterisk, both parts at size 12: black caption, red asterisk. If
	 * the caption cannot be formatted (null), the result is only a space and the asterisk.
	 */
	public CharSequence getUIQuantityLabelText()
	{
		SpannableStringBuilder result = new SpannableStringBuilder();
		
		SpannableString quantityText = SpannableTextUtils.createFormatedText(Quantity, Color.BLACK, 12f, null);
        
        if (quantityText != null)
        {
        	result.append(quantityText);
        }
        
        SpannableString reqText = SpannableTextUtils.createFormatedText("*", Color.RED, 12f, null);
        // The superscript is applied to the asterisk span before it is appended.
        SpannableTextUtils.setupSuperscript(reqText);
        result.append(' ');
        result.append(reqText);
		
		return result;
	}
}

/*
 * Builds a vertical panel of signature editors from a list of signature collections, rebuilding
 * its content on each setDataSource call. For each signature, the rules manager evaluates its
 * availability rule and then its required rule against the caller's context object. Each available
 * signature gets a SignatureEdit bound to four of the signature's properties. The editors are
 * grouped under one SignatureCollectionControl per collection. Collections with no available
 * signature are left out, and the whole panel is hidden when nothing remains.
 */
package mobile.touch.controls.signaturebag;

import android.content.Context;
import android.widget.LinearLayout;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.validation.Binding;
import zallatia.controls.Panel;

import java.util.List;

import mobile.touch.domain.entity.signature.Signature;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.entity.signature.SignatureOrigin;

import neon.core.rules.RulesManager;

public class SignatureBagListView
        extends Panel
{
    //region Fields

    private final Context _context;

    //endregion

    //region Constructor

    public SignatureBagListView(Context context)
    {
        // Panel needs the context first; initialize then sets the vertical orientation, and
        // _context is kept for creating the child editors.
        super(context);
        _context = context;
        initialize();
    }

    //endregion

    //region Public Methods

    public void setDataSource(List<SignatureCollection> signatureCollections, Object context)
            throws Exception
    {
        // Counts only the collection controls actually added; it serves both as the next layout
        // position and as the visibility test at the end.
        int signatureCollectionsCount = 0;

        // Content is rebuilt from scratch, so calling setDataSource again replaces the earlier
        // controls instead of appending to them.
        this.removeAllViews();

        RulesManager rulesManager = RulesManager.getInstance();
        Integer availabiltyRuleSetId, requiredRuleSetId;
        boolean required;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int signatureCollectionListLength = signatureCollections.size();

        for (int signatureCollectionIndex = 0; signatureCollectionIndex < signatureCollectionListLength; signatureCollectionIndex++)
        {
            int signaturesCount = 0;
            SignatureCollection signatureCollection = signatureCollections.get(signatureCollectionIndex);
            // Created lazily on the first available signature, so a collection whose signatures
            // all fail their availability rule never produces a control.
            SignatureCollectionControl signatureCollectionControl = null;

            for (Signature signature : signatureCollection.getSignatures())
            {
                availabiltyRuleSetId = signature.getAvailabilityRuleSetId();

                // A signature whose availability rule yields false is skipped completely: it gets
                // no editor, its required flag is not updated and it does not count toward
                // signaturesCount.
                if (rulesManager.calculateFromRule(availabiltyRuleSetId, true, context))
                {
                    requiredRuleSetId = signature.getRequiredRuleSetId();
                    required = rulesManager.calculateFromRule(requiredRuleSetId, true, context);
                    // The evaluated required flag is written back to the signature as 1 or 0, and
                    // the same value drives the editor's required marker below.
                    signature.setIsRequired(required ? 1 : 0);

                    SignatureEdit signatureEdit = new SignatureEdit(_context, signature.getSignatoryStatement());
                    signatureEdit.setLayoutParams(layoutParams);
                    signatureEdit.setLabelText(signature.getSignatureName());
                    signatureEdit.setRequired(required);
                    // The editor's lack button is hidden or shown according to the signature's
                    // force-signature flag.
                    signatureEdit.hideLackButton(signature.getForceSignature());

                    // Each binding links the same-named property on the signature and on the
                    // editor; the four bindings cover the signature file, the lack reason id, the
                    // lack reason text and the signer's party role id.
                    Binding pictureBindnind = new Binding(signature, signatureEdit
                            , "SignatureFile", "SignatureFile");
                    Binding lackReasonIdBindnind = new Binding(signature, signatureEdit
                            , "SignatureLackReasonId", "SignatureLackReasonId");
                    Binding lackReasonTextBindnind = new Binding(signature, signatureEdit
                            , "LackReason", "LackReason");
                    Binding signedByIdBindnind = new Binding(signature, signatureEdit
                            , "SignedByPartyRoleId", "SignedByPartyRoleId");



                    signatureEdit.addBinding(pictureBindnind);
                    signatureEdit.addBinding(lackReasonIdBindnind);
                    signatureEdit.addBinding(lackReasonTextBindnind);
                    signatureEdit.addBinding(signedByIdBindnind);

                    SignatureOrigin signatureOrigin = signature.getSignatureOrigin();

                    // Only executor-related and client-related origins get the signed-by combo,
                    // configured with the signature's party role, party role type and activity
                    // context filter definition.
                    if (signatureOrigin == SignatureOrigin.SignatureOriginExecutorRelated || signatureOrigin == SignatureOrigin.SignatureOriginClientRelated)
                    {
                        Integer partyRoleId = signature.getPartyRoleId();
                        Integer partyRoleTypeId = signature.getPartyRoleTypeId();
                        Integer activityContextFilterDefinitionId = signature.getActivityContextFilterDefinitionId();

                        signatureEdit.setSignedByParameters(partyRoleId, partyRoleTypeId, activityContextFilterDefinitionId);
                        signatureEdit.setShowSignedByCombo(true);
                    }

                    if (signatureCollectionControl == null)
                    {
                        signatureCollectionControl = new SignatureCollectionControl(_context);
                        signatureCollectionControl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                        signatureCollectionControl.setLabelText(signatureCollection.getDisplayName());
                    }

                    // signaturesCount is the position of this editor inside the collection
                    // control, so the editors keep the order in which they passed the availability
                    // rule.
                    ControlLayoutInfo controlLayoutInfo = new ControlLayoutInfo(signaturesCount, null);

                    signatureCollectionControl.addControl(signatureEdit, controlLayoutInfo);

                    signaturesCount++;
                }
            }

            // signatureCollectionControl is never null here, because signaturesCount only grows
            // after the control has been created. For example, if collection A has two of three
            // signatures available and collection B has none, A is added at position 0 with
            // editors 0 and 1, and B is skipped.
            if (signaturesCount > 0)
            {
                ControlLayoutInfo controlLayoutInfo = new ControlLayoutInfo(signatureCollectionsCount, null);
                addControl(signatureCollectionControl, controlLayoutInfo);
                signatureCollectionsCount++;
            }
        }

        // With the example above the count is 1, so the panel is VISIBLE; if every signature in
        // every collection is unavailable, or the list is empty, it is GONE.
        this.setVisibility(signatureCollectionsCount > 0 ? VISIBLE : GONE);
    }
    //endregion

    //region IComponent Implementation

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck)
    {
        //Ta metoda nie jest tutaj wykorzystywana
    }

    //endregion

    //region Private Methods

    private void initialize()
    {
        this.setOrientation(LinearLayout.VERTICAL);
    }

    //endregion
}

/*
 * Checks three text validators by evaluating sample strings after each gets a text parameter: the
 * NIP algorithm with a configured pattern, the REGON algorithm at both of its accepted lengths,
 * and the regular-expression algorithm on whole matches and on null.
 */
package mobile.touch.domain.entity.algorithm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeTextValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;

@RunWith(RobolectricTestRunner.class)
public class IdentifierAlgorithmsTest {

    /**
     * Wraps the text in an AttributeTextValue owned by the algorithm, keyed to the
     * AlgorithmDefinition entity type and the algorithm definition's value. It hands the value
     * over in a one-entry map keyed by attributeId and returns the same algorithm, so construction
     * and parameter fit in one expression.
     */
    private static <T extends Algorithm> T withTextParameter(T algorithm, int attributeId, String value) throws Exception {
        AttributeTextValue parameter = new AttributeTextValue(algorithm, 1, EntityType.AlgorithmDefinition.getValue(),
                algorithm.getAlgorithmDefinition().getValue(), attributeId, null, null, null, null, value, null,
                null, null, null, null, null, false, null, null);
        Map<Integer, AttributeValue> parameters = new HashMap<>();
        parameters.put(attributeId, parameter);
        algorithm.addAllAlgoritmParameters(parameters);
        return algorithm;
    }

    @Test
    public void nipChecksTheChecksumAndTheConfiguredExpression() throws Exception {
        Algorithm nip = withTextParameter(new NipAlgorithm(6, AlgorithmDefinition.Nip, "Błędny NIP", AttributeValueType.Boolean),
                NipAlgorithm.ValidationRegularExpressionAttributeId, "^[0-9]{3}-");

        assertEquals(true, nip.evaluate("774-000-14-54"));
        assertEquals(false, nip.evaluate("774-000-14-55"));
        // This value holds the accepted value's digits with no dashes, so it cannot match the
        // configured pattern, which wants three digits and then a dash.
        assertEquals(false, nip.evaluate("7740001454"));
    }

    @Test
    public void regonChecksBothLengthsWithTheirWeights() throws Exception {
        Algorithm regon = withTextParameter(new RegonAlgorithm(7, AlgorithmDefinition.Regon, "Błędny REGON", AttributeValueType.Boolean),
                NipAlgorithm.ValidationRegularExpressionAttributeId, null);

        assertEquals(true, regon.evaluate("610188201"));
        assertEquals(true, regon.evaluate("61018820100010"));
        assertEquals(false, regon.evaluate("610188202"));
    }

    @Test
    public void regularExpressionMustCoverTheWholeValueAndLetNullPass() throws Exception {
        Algorithm postalCode = withTextParameter(new RegularExpressionAlgorithm(2, AlgorithmDefinition.RegularExpression, "Błędny kod", AttributeValueType.Boolean),
                -108, "[0-9]{2}-[0-9]{3}");

        assertEquals(true, postalCode.evaluate("00-950"));
        // One digit more than the pattern allows fails, so a prefix match is not enough.
        assertEquals(false, postalCode.evaluate("00-9501"));
        assertEquals(true, postalCode.evaluate(null));
    }
}

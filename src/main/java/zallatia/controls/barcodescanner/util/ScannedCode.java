/*
 * Wraps one scanned code with its barcode format and an optional QR field pattern, and hands out
 * field values from it. It counts as a QR code only when the format is QR_CODE and a pattern is
 * set. In that case values are parsed by tag through QRCodeUtils and cached; otherwise every tag
 * yields the raw code.
 */
package zallatia.controls.barcodescanner.util;

import com.google.zxing.BarcodeFormat;

import java.util.HashMap;
import java.util.Map;

public class ScannedCode {
    private static final String SerialNumberTag = "SerialNumber";

    private final String _code;
    private final BarcodeFormat _codeFormat;
    private final String _qrCodePattern;
    /**
     * Caches per-tag lookups, null results included, so each tag is parsed at most once; setValue
     * writes into the same map and overrides parsing.
     */
    private Map<String, String> _qrCodeTagCache = new HashMap<String, String>();

    public ScannedCode(String code, BarcodeFormat codeFormat, String qrCodePattern) {
        _code = code;
        _codeFormat = codeFormat;
        _qrCodePattern = qrCodePattern;
    }

    public String getCode() {
        return _code;
    }

    public BarcodeFormat getCodeFormat() {
        return _codeFormat;
    }

    public String getQrCodePattern() {
        return _qrCodePattern;
    }

    public String getSerialNumber() {
        String result;
        if (isQrCode()) {
            result = getValueForTag(SerialNumberTag);
        } else {
            result = _code;
        }
        return result;
    }

    public String getValueForTag(String tag) {
        String result;
        if (isQrCode()) {
            if (_qrCodeTagCache.containsKey(tag)) {
                result = _qrCodeTagCache.get(tag);
            } else {
                result = QRCodeUtils.getValueByTag(_code, _qrCodePattern, tag);
                _qrCodeTagCache.put(tag, result);
            }
        } else {
            result = _code;
        }
        return result;
    }

    public boolean isQrCode() {
        return _qrCodePattern != null && _codeFormat != null && _codeFormat.equals(BarcodeFormat.QR_CODE);
    }

    /**
     * A code without a pattern is always valid; with a pattern set, it must be a QR code whose
     * full text fits the pattern.
     */
    public boolean isValid() {
        boolean patternSet = _qrCodePattern != null;
        boolean isQrCode = _codeFormat != null && _codeFormat.equals(BarcodeFormat.QR_CODE);
        boolean result = !patternSet || (isQrCode && QRCodeUtils.isCodeCorrect(_code, _qrCodePattern));
        return result;
    }

    /**
     * A stored value is read back only while isQrCode is true, since other codes return the raw
     * code for every tag.
     */
    public void setValue(String tag, String value) {
        _qrCodeTagCache.put(tag, value);
    }

}

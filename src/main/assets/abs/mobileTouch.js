var mobileTouch = {
    _callbacks: {},
    _nextCallId: 1,
    call: function (bridge, method, args, callback) {
        var callId = mobileTouch._nextCallId++;
        mobileTouch._callbacks[callId] = callback;
        bridge[method].apply(bridge, [callId].concat(args || []));
        return callId;
    },
    onFunctionResult: function (callId, result, resultAsJSON, error, errorAsJSON) {
        var callback = mobileTouch._callbacks[callId];
        delete mobileTouch._callbacks[callId];
        if (callback) {
            callback(resultAsJSON && typeof result === 'string' ? JSON.parse(result) : result, error);
        }
    },
    onFunctionResume: function () {
        if (typeof window.onMobileTouchResume === 'function') {
            window.onMobileTouchResume();
        }
    }
};

// Run by LoginFragment's web client on the identity server's token page; the value it returns
// (JSON-encoded by evaluateJavascript) is the access token, or "" when the page holds none.
(function () {
    var element = document.getElementById("accessToken");
    if (element && element.textContent) {
        return element.textContent.trim();
    }
    return typeof accessToken !== "undefined" && accessToken ? String(accessToken) : "";
})();

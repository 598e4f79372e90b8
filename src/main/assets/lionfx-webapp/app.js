// In-app web pages: withdrawal request ("withdraw"), account transfer ("accountTransfer") and PIN
// change ("securePassChange"). The page name comes in the query string; everything else goes
// through the app's "Android" JavaScript interface.

var SERVICES = '/condor-server-ws/services/';

var callbacks = {};
var lastId = 0;
var backAction = null;

function register(callback) {
    lastId++;
    var id = 'id' + lastId;
    callbacks[id] = callback;
    return id;
}

function take(id) {
    var callback = callbacks[id];
    delete callbacks[id];
    return callback;
}

// The app sends texts URL-encoded and then Base64-encoded; a text that is not encoded is kept.
function decodeParam(value) {
    if (!value) {
        return '';
    }
    try {
        return decodeURIComponent(atob(value));
    } catch (e) {
        return value;
    }
}

function sendRequest(service, params, callback) {
    Android.sendRequest(SERVICES + service, JSON.stringify(params), register(callback));
}

// Called by the app: response is the whole JSON answer ('' on a network error), message the
// error text ('' on success).
function responseReceived(response, message, id) {
    var callback = take(id);
    if (!callback) {
        return;
    }
    var text = decodeParam(response);
    callback(text ? JSON.parse(text) : null, decodeParam(message));
}

function appSettingsRequest(key, callback) {
    Android.appSettingsRequest(key, register(callback));
}

// Called by the app with the value of an app setting.
function appSettingsReceived(value, id) {
    var callback = take(id);
    if (callback) {
        callback(value);
    }
}

// Called by the app when the top bar button put by navigationPutButton is tapped.
function navigationActionPerformed(btnId) {
    if (btnId === 'back' && backAction) {
        backAction();
    }
}

function $(id) {
    return document.getElementById(id);
}

function isOk(json) {
    return json !== null && json.result === 'OK';
}

function hideMessage() {
    $('message').className = 'hidden';
}

function showMessage(text, actionLabel, action) {
    $('message-text').textContent = text;
    var button = $('message-action');
    if (actionLabel) {
        button.textContent = actionLabel;
        button.onclick = action;
        button.className = 'link';
    } else {
        button.className = 'link hidden';
    }
    $('message').className = '';
    window.scrollTo(0, 0);
}

// A PIN that is not registered leads to the registration screen; a locked PIN leads to the unlock
// page when its URL is set.
function showError(json, message) {
    var code = json !== null ? json.result : '';
    if (code === 'WSGT_AUTH_0020') {
        showMessage(message, '暗証番号登録へ', function () {
            Android.changePage('securePasswordRegist');
        });
    } else if (code === 'WSGT_AUTH_0030') {
        appSettingsRequest('securePasswordUnlockURL', function (url) {
            if (url) {
                showMessage(message, 'ロック解除申請', function () {
                    Android.changePage('securePasswordUnlockForBrowser');
                });
            } else {
                showMessage(message);
            }
        });
    } else {
        showMessage(message);
    }
}

// Shows one step of the page, with its title; onBack puts the back button into the top bar.
function showStep(id, title, onBack) {
    var steps = document.getElementsByClassName('step');
    for (var i = 0; i < steps.length; i++) {
        steps[i].className = steps[i].id === id ? 'step' : 'step hidden';
    }
    hideMessage();
    Android.navigationSetTitle(title);
    backAction = onBack || null;
    if (onBack) {
        Android.navigationPutButton('back');
    } else {
        Android.navigationRemoveButton('back');
    }
}

function formatAmount(value) {
    return Number(value).toLocaleString('ja-JP');
}

// Amounts are whole yen of at least 1; returns null otherwise.
function readAmount(input) {
    var text = input.value.trim();
    if (!/^[0-9]+$/.test(text) || Number(text) < 1) {
        return null;
    }
    return String(Number(text));
}

function loadAvailable(target) {
    sendRequest('accountReferenceService/getAccountInfo', {}, function (json, message) {
        if (isOk(json)) {
            $(target).textContent = formatAmount(json.accountMarginInfoDto.paymentPossibleAmount);
        } else {
            showError(json, message);
        }
    });
}

function fillSavedPin(input) {
    appSettingsRequest('securePassword', function (value) {
        input.value = value;
    });
}

// ---- 出金依頼

function setupWithdraw() {
    var amount = null;

    function showInput() {
        showStep('withdraw-input', '出金依頼');
    }

    $('withdraw-next').onclick = function () {
        amount = readAmount($('withdraw-amount'));
        if (amount === null) {
            showMessage('出金額は1円以上の半角数字で入力してください。');
            return;
        }
        $('withdraw-confirm-amount').textContent = formatAmount(amount);
        showStep('withdraw-confirm', '出金依頼確認', showInput);
        fillSavedPin($('withdraw-pin'));
    };
    $('withdraw-send').onclick = function () {
        var pin = $('withdraw-pin').value;
        if (pin === '') {
            showMessage('暗証番号を入力してください。');
            return;
        }
        sendRequest('paymentRequestService/request', {
            paymentRequestDto: {paymentAmount: amount},
            securePassword: pin
        }, function (json, message) {
            if (isOk(json)) {
                showStep('withdraw-done', '出金依頼完了');
            } else {
                showError(json, message);
            }
        });
    };
    $('withdraw-history').onclick = function () {
        Android.changePage('depositsWithdrawals');
    };

    showInput();
    loadAvailable('withdraw-available');
}

// ---- 口座振替

function setupAccountTransfer() {
    var amount = null;
    var type = null;

    function showInput() {
        showStep('accountTransfer-input', '口座振替');
    }

    $('transfer-next').onclick = function () {
        amount = readAmount($('transfer-amount'));
        if (amount === null) {
            showMessage('振替額は1円以上の半角数字で入力してください。');
            return;
        }
        var select = $('transfer-type');
        type = select.value;
        $('transfer-confirm-type').textContent = select.options[select.selectedIndex].text;
        $('transfer-confirm-amount').textContent = formatAmount(amount);
        showStep('accountTransfer-confirm', '口座振替確認', showInput);
        fillSavedPin($('transfer-pin'));
    };
    $('transfer-send').onclick = function () {
        var pin = $('transfer-pin').value;
        if (pin === '') {
            showMessage('暗証番号を入力してください。');
            return;
        }
        sendRequest('accountTransferService/executeAccountTransfer', {
            accountTransferDto: {transferType: type, transferAmount: amount},
            securePassword: pin
        }, function (json, message) {
            if (isOk(json)) {
                showStep('accountTransfer-done', '口座振替完了');
            } else {
                showError(json, message);
            }
        });
    };

    showInput();
    loadAvailable('transfer-available');
}

// ---- 暗証番号変更

function setupSecurePassChange() {
    $('pin-send').onclick = function () {
        var oldPin = $('pin-old').value;
        var newPin = $('pin-new').value;
        var confirmPin = $('pin-confirm').value;
        var error = null;
        if (oldPin === '') {
            error = '現在の暗証番号を入力してください。';
        } else if (newPin === '') {
            error = '新しい暗証番号を入力してください。';
        } else if (confirmPin === '') {
            error = '新しい暗証番号（確認用）を入力してください。';
        } else if (newPin.length !== 4) {
            error = '暗証番号は4文字で入力してください。';
        } else if (newPin !== confirmPin) {
            error = '新しい暗証番号と新しい暗証番号（確認用）が一致していません。';
        }
        if (error !== null) {
            showMessage(error);
            return;
        }
        sendRequest('passwordChangeService/updateSecurePassword', {
            passwordChangeDto: {securePasswordOld: oldPin, securePasswordNew1: newPin}
        }, function (json, message) {
            if (isOk(json)) {
                // The app keeps the new PIN when its save type is "save".
                Android.changeSecureNumber(newPin);
                showStep('securePassChange-done', '暗証番号変更完了');
            } else {
                showError(json, message);
            }
        });
    };
    $('pin-save-type').onclick = function () {
        Android.changePage('securePasswordSaveTypeSetting');
    };

    showStep('securePassChange-input', '暗証番号変更');
}

var page = new URLSearchParams(location.search).get('page');
if (page === 'withdraw') {
    setupWithdraw();
} else if (page === 'accountTransfer') {
    setupAccountTransfer();
} else if (page === 'securePassChange') {
    setupSecurePassChange();
}

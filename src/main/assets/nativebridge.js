// Joins the page to the phone: NativeBridge.call starts a bridge call with NativeBridgeCallback and
// an id as its last two arguments, and the phone's answer, callback(id, status, results...), reaches
// the function that waits on that id. Status 2 and 3 say that a large result waits on the phone.
var NativeBridge = {
    nextId: 1,
    waiting: {},
    call: function (bridge, method, args, done) {
        var id = NativeBridge.nextId++;
        NativeBridge.waiting[id] = done;
        window[bridge][method].apply(window[bridge], args.concat(["NativeBridgeCallback", id]));
        return id;
    }
};

function NativeBridgeCallback(id, status) {
    var results = Array.prototype.slice.call(arguments, 2);
    if (status === 2) {
        status = 0;
        results = [JSON.parse(QueryHandler.mappedJSON(id))];
    } else if (status === 3) {
        var file = JSON.parse(FileLoading.mappedBase64(id));
        status = 0;
        results = [file.success, file.data, file.msg];
    }
    var done = NativeBridge.waiting[id];
    delete NativeBridge.waiting[id];
    if (done) {
        done.apply(null, [status].concat(results));
    }
}

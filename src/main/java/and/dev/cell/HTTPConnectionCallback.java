package and.dev.cell;

class HTTPConnectionCallback
{
    void onResponse(String response) {};
    void onError(Exception e) { ExceptionTracker.log(e); }
}

/*
 * Routes incoming tracking messages to per-id controllers. action sorts messages by type and
 * passes them to one of two handlers. service() registers, unregisters or re-points a TController
 * kept in maps under its positive id. message() hands data messages to the controller already
 * registered for that id. A Parser must be set through setParser before registration. Each new
 * controller receives the current maxRetryCount, so a later change reaches only controllers
 * registered afterwards. The host Callback is forwarded to every controller for response handling
 * and connectivity checks.
 */
package mine.tracking.core;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import mine.tracking.core.db.DatabaseHelper;
import mine.tracking.core.run.child.Parser;
import mine.tracking.core.run.child.TController;
import mine.tracking.core.run.mes.TMes;
import mine.tracking.core.run.mes.TMesData;
import mine.tracking.core.run.mes.TMesService;
import mine.tracking.core.util.Logger;

import okhttp3.Response;

public class TManager {
    private final String TAG = TManager.class.getSimpleName();
    /**
     * Retry limit handed to each new controller unless setMaxRetryCount is called before it is
     * registered.
     */
    public static final int DEFAULT_RETRY_COUNT = 3;

    private DatabaseHelper dbHelper;
    /**
     * Registered controllers keyed by service id; an id is present at most once because
     * REGISTER_SERVICE skips ids already in the map.
     */
    private HashMap<Long, TController> maps = new HashMap<>();
    private Parser parser;
    private final Callback callback;

    private int maxRetryCount;

    private static TManager instance = null;

    /**
     * Only the first call creates the instance; later calls return it and ignore both arguments,
     * so the first context and callback stay in force. The constructor is also public, and
     * instances made with it are separate from this one.
     */
    public static TManager getInstance(Context context, Callback callback) {
        if(instance == null) {
            instance = new TManager(context, callback);
        }

        return instance;
    }

    public TManager(Context context, Callback callback) {
        dbHelper = new DatabaseHelper(context);
        this.callback = callback;
        this.maxRetryCount = DEFAULT_RETRY_COUNT;
    }

    public void setParser(Parser parser) {
        this.parser = parser;
    }

    /**
     * Only controllers registered after this call get the new value; existing controllers keep
     * theirs.
     */
    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    /**
     * Logger.isDebug is static, so this switches logging off for every manager, not only this one.
     */
    public void disableLogger() {
        Logger.isDebug = false;
    }

    /**
     * A null message is only logged; otherwise the type picks the service or data handler, and
     * each handler then checks the message's concrete class.
     */
    public void action(TMes baseMes) {
        if(baseMes != null) {
            switch (baseMes.type) {
                case REGISTER_SERVICE:
                case UNREGISTER_SERVICE:
                case CHANGE_TRACKING_URL:
                    service(baseMes);
                    break;
                case PUT_MESSAGE:
                case FLUSH_MESSAGE:
                case REMOVE_MESSAGE:
                    message(baseMes);
                    break;
                case NONE:
                    Logger.w(String.format("Message type NODE. Set type for message."));
                    break;
                default:
                    Logger.w(String.format("Not found message type"));
                    break;
            }
        } else {
            Logger.w(String.format("Null or Empty message"));
        }
    }

    /**
     * Checks run in order: TMesService class, then id > 0, then a non-empty url, and a failed
     * check only logs. The url is required even for UNREGISTER_SERVICE, so an unregister with an
     * empty url does nothing.
     */
    private void service(TMes base) {
        if(base instanceof TMesService) {
            TMesService mes = (TMesService) base;

            if(mes.id > 0) {
                long id = mes.id;
                if(!TextUtils.isEmpty(mes.url)) {
                    String url = mes.url;
                    switch (mes.type) {
                        case REGISTER_SERVICE:
                            if(maps.containsKey(id)) {
                                Logger.i(String.format("Action[%s] : Already register key[%s]", base.type.toString(), url));
                            } else if(parser != null) {
                                // The controller callback defers to the manager's Callback and
                                // answers false when none was given, so every response counts as
                                // failed and the network as down.
                                TController child = new TController(dbHelper, parser, id, url, mes.time, mes.limit, new TController.TControllerCallback() {
                                    @Override
                                    public boolean handleResponse(Response response) {
                                        if(callback != null) {
                                            return callback.handleResponse(response);
                                        }

                                        return false;
                                    }

                                    @Override
                                    public boolean isNetworkConnected() {
                                        if(callback != null) {
                                            return callback.isNetworkConnected();
                                        }

                                        return false;
                                    }
                                });
                                child.setMaxRetryCount(maxRetryCount);
                                maps.put(id, child);
                                Logger.i(String.format("Action[%s] : Register success id[%s]", base.type.toString(), id));
                            } else {
                                Logger.i(String.format("Action[%s] : Need parser to use service[%s], use function[%s]", base.type.toString(), id, "setParser(Parser parser)"));
                            }
                            break;

                        case UNREGISTER_SERVICE:
                            TController removed = maps.remove(id);
                            if(removed != null) {
                                // Shutting down the scheduler stops the controller's periodic
                                // sends; an unknown id removes nothing and is still logged as
                                // success.
                                removed.scheduler.shutdown();
                            }
                            Logger.i(String.format("Action[%s] : Un-Register success id[%s]", base.type.toString(), id));
                            break;

                        case CHANGE_TRACKING_URL:
                            if(maps.containsKey(id)) {
                                TController child = maps.get(id);
                                // setUrl also rewrites the url on this id's pending rows in the
                                // database; putting the same object back leaves the map unchanged.
                                child.setUrl(url);
                                maps.put(id, child);
                                Logger.i(String.format("Action[%s] : Change url for id[%s] success", base.type.toString(), id));
                            } else {
                                Logger.i(String.format("Action[%s] : Not found id[%s]", base.type.toString(), id));
                            }
                            break;
                    }
                } else {
                    Logger.w(String.format("Action[%s] : Null or Empty url", base.type.toString()));
                }
            } else {
                Logger.w(String.format("Action[%s] : Id[%s] need greater than 0", base.type.toString(), mes.id));
            }
        } else {
            Logger.w(String.format("Action[%s] : Irregular message type. Need use message[%s]", base.type.toString(), TMesService.class.getName()));
        }
    }

    /**
     * Needs a TMesData with id > 0 whose id was registered earlier; anything else is only logged.
     */
    private void message(TMes base) {
        if(base instanceof TMesData) {
            TMesData mes = (TMesData)base;

            if(mes.id > 0) {
                long id = mes.id;
                if(maps.containsKey(id)) {
                    TController child = maps.get(id);
                    switch (mes.type) {
                        case PUT_MESSAGE:
                            // Stores the message as a pending row and queues it in memory for the
                            // worker's next send.
                            child.add(mes);
                            break;

                        case FLUSH_MESSAGE:
                            child.flush();
                            break;

                        case REMOVE_MESSAGE:
                            // MsgDAO.remove() filters only by status, so this deletes completed
                            // rows of every id, not just this one.
                            child.remove();
                            break;
                    }
                } else {
                    Logger.i(String.format("Action[%s] : Not found id[%s]", base.type.toString(), id));
                }
            } else {
                Logger.w(String.format("Action[%s] : Id[%s] need greater than 0", base.type.toString(), mes.id));
            }
        } else {
            Logger.w(String.format("Action[%s] : Irregular message type. Need use message[%s]", base.type.toString(), TMesData.class.getName()));
        }
    }

    /**
     * handleResponse decides whether a response counts as delivered; isNetworkConnected decides
     * whether a failed send updates retry bookkeeping.
     */
    public interface Callback {
        boolean handleResponse(Response response);
        boolean isNetworkConnected();
    }
}

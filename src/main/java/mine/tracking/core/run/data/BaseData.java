/*
 * Carries an integer id, and create() turns the whole object into JSON using Gson.
 */
package mine.tracking.core.run.data;

import com.google.gson.Gson;

public class BaseData {

    public int id;

    public BaseData(int id) {
        this.id = id;
    }

    public String create() {
        return new Gson().toJson(this);
    }
}

import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;

/**
 * greenDAO schema of the local database, run at build time (generate-sources) to write DaoMaster,
 * DaoSession, the entities and their DAOs into the directory given as the first argument.
 */
public class Schema {

    public static void main(String[] args) throws Exception {
        org.greenrobot.greendao.generator.Schema schema =
                new org.greenrobot.greendao.generator.Schema(1, "com.garnefen.clientapp.database");

        Entity news = schema.addEntity("News");
        news.addIdProperty();
        news.addStringProperty("title");
        news.addDateProperty("date");
        news.addLongProperty("categoryId");
        news.addStringProperty("altName");
        news.addStringProperty("categoryName");
        news.addStringProperty("tags");
        news.addStringProperty("shortStory");
        news.addStringProperty("fullStory");
        news.addStringProperty("xfieldImg");
        news.addBooleanProperty("isRead");

        Entity category = schema.addEntity("Category");
        category.addIdProperty();
        category.addLongProperty("parentId");
        category.addIntProperty("position");
        category.addStringProperty("name");

        new DaoGenerator().generateAll(schema, args[0]);
    }
}

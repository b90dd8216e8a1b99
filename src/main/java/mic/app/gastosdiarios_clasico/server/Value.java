package mic.app.gastosdiarios_clasico.server;

/**
 * An id with the name of an account or category, used by CreateJsonBackup to turn names into ids.
 * For an account the name is the account and the account name is empty.
 */
class Value {
    private final int id;
    private final String name;
    private final String nameAccount;

    Value(int id, String name) {
        this(id, name, "");
    }

    Value(int id, String name, String nameAccount) {
        this.id = id;
        this.name = name;
        this.nameAccount = nameAccount;
    }

    // getters
    int getId() {
        return id;
    }

    String getName() {
        return name;
    }

    String getNameAccount() {
        return nameAccount;
    }
}

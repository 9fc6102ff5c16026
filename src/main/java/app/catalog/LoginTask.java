/*
 * Registers an account from an access code, user name and password, then reports the saved account
 * or the error on the main thread. The code list is loaded before the code is resolved to a server
 * login, and an empty result rejects the code. The slot of a stored profile with the same code and
 * user is reused; otherwise the first free one is taken. The account is saved only after the
 * server accepts it.
 */
package app.catalog;

import app.tasks.CallbackRunnable;
import api.CatalogParser;
import app.tasks.ResultCallback;

import app.cache.CacheList;

public final class LoginTask implements Runnable {
    public final CatalogCache service;
    public final String accessCode;
    public final String username;
    public final String password;
    public final ResultCallback callback;

    public LoginTask(CatalogCache service, String accessCode, String username, String password, ResultCallback callback) {
        this.service = service;
        this.accessCode = accessCode;
        this.username = username;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public final void run() {
        CatalogCache service = this.service;
        String accessCode = this.accessCode;
        String username = this.username;
        String password = this.password;
        ResultCallback callback = this.callback;
        try {
            service.repository.loadCodes();
            String login = service.repository.resolveCode(accessCode);
            if (login.isEmpty()) throw new IllegalStateException("Código de acesso não reconhecido.");
            int slot = service.store.indexOfProfile(accessCode, username);
            if (slot < 0) slot = service.store.firstFreeSlot();
            if (slot < 0) throw new IllegalStateException("Você já possui 3 listas salvas. Exclua uma para adicionar outra.");
            CacheList account = new CacheList(slot, accessCode, login, username, password);
            if (!CatalogParser.isAccountValid(account)) {
                throw new IllegalStateException("Usuário ou senha incorretos, vencidos ou sem autorização.");
            }
            service.store.saveProfile(account);
            // Clearing the key makes the next ensureLoaded reload for the saved account.
            service.activeAccountKey = "";
            service.mainHandler.post(new CallbackRunnable(callback, account, 8));
        } catch (Exception error) {
            service.mainHandler.post(new UiTask(service, callback, error, 2));
        }
    }
}

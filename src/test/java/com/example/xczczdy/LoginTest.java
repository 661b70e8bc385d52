/*
 * Covers login and registration under Robolectric. Launching the app opens the login screen on top
 * of the main screen. Outcomes are checked through the latest toast, whether a screen is
 * finishing, the next intent the main screen starts, and a count on the Users table.
 */
package com.example.xczczdy;

import static com.example.xczczdy.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: log in, register a user. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void launchOpensLoginAndAdminLogsIn() throws Exception {
        MainActivity main = launch();
        LoginActivity login = loginScreen(main);
        // The user-name field starts out filled with "admin".
        assertEquals("admin", text(login, R.id.edt_User));
        logIn(login, "admin", "1");
        // A correct login finishes the login screen. The success toast is checked only after
        // control is back on the main screen.
        assertTrue(login.isFinishing());
        back(main, login);
        assertEquals("登陆成功[1]", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // the main screen keeps the user: it hands it on to the test screen
        click(main, R.id.mainBtnTest);
        Intent testing = shadowOf(main).getNextStartedActivity();
        // Index 6 of the "carinfo" array holds the logged-in user name, which proves the main
        // screen kept it.
        assertEquals("admin", testing.getStringArrayExtra("carinfo")[6]);
    }

    @Test
    public void wrongPasswordOrUnknownUserStaysOnLogin() throws Exception {
        LoginActivity login = loginScreen(launch());
        // A wrong password and an unknown name give different toasts. Neither closes the screen.
        logIn(login, "admin", "2");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        logIn(login, "nobody", "1");
        assertEquals("用户名错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void leavingLoginClosesTheApp() throws Exception {
        MainActivity main = launch();
        LoginActivity login = loginScreen(main);
        // Backing out of login and returning to main must finish main as well.
        login.onBackPressed();
        back(main, login);
        assertTrue(main.isFinishing());
    }

    /** Opens 注册 from the login screen, fills its form and presses 注册. */
    private static UserRegisterActivity register(LoginActivity login, String name, String pwd1, String pwd2)
            throws Exception {
        // The register screen is returned still open, so callers can retype fields and press
        // again.
        click(login, R.id.btn_Register);
        UserRegisterActivity register = next(login);
        type(register, R.id.registerEtnUserName, name);
        type(register, R.id.registerEtnPwd1, pwd1);
        type(register, R.id.registerEtnPwd2, pwd2);
        click(register, R.id.registerBtnRegister);
        return register;
    }

    @Test
    public void registeredUserLogsInAtOnce() throws Exception {
        MainActivity main = launch();
        LoginActivity login = loginScreen(main);
        UserRegisterActivity register = register(login, "张三", "abc", "abc");
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // count runs the SQL with bound arguments. Exactly one Users row must hold this name and
        // password.
        assertEquals(1, count("select count(*) from Users where user_name=? and password=?", "张三", "abc"));
        back(login, register);
        logIn(login, "张三", "abc");
        back(main, login);
        assertEquals("登陆成功[1]", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerRefusesExistingNameAndUnequalPasswords() throws Exception {
        UserRegisterActivity register = register(loginScreen(launch()), "admin", "x", "x");
        assertEquals("该用户已存在，请直接登陆或注册其他用户！", ShadowToast.getTextOfLatestToast());
        // Only the name and the second password are retyped. The first password stays "x", so the
        // two passwords now differ.
        type(register, R.id.registerEtnUserName, "李四");
        type(register, R.id.registerEtnPwd2, "y");
        click(register, R.id.registerBtnRegister);
        assertEquals("两次输入密码不一致，请重新输入密码！", ShadowToast.getTextOfLatestToast());
        // A total of one row means neither refused attempt added a user beside the existing admin.
        assertEquals(1, count("select count(*) from Users"));
        assertFalse(register.isFinishing());
    }
}

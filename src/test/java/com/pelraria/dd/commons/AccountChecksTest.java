/*
 * Pins the account-field rules by listing names and passwords that Utils must accept and reject;
 * the first argument to assertEquals names the failing value.
 */
package com.pelraria.dd.commons;

import static org.junit.Assert.assertEquals;

import com.pelraria.dd.host.AppTestBase;

import org.junit.Test;

/** The user-name (an e-mail address) and password rules of register, login and feedback. */
public class AccountChecksTest extends AppTestBase {

	@Test
	public void userNameMustBeAnEmailAddress() {
		String[] good = { "a@dd.cn", "a.b-c_d@mail.dd.com" };
		// The rejected names are: empty, no dot after the @, a one-letter or digit-holding last
		// part, a space, nothing before the @, a doubled @ and an empty label.
		String[] bad = { "", "a@dd", "a@dd.c", "a@dd.c1", "a b@dd.com", "@dd.com", "a@@dd.com", "a@dd..com" };
		for (String name : good) {
			assertEquals(name, true, Utils.checkUserName(name));
		}
		for (String name : bad) {
			assertEquals(name, false, Utils.checkUserName(name));
		}
	}

	@Test
	public void passwordIsThreeToFifteenLowerLettersDigitsOrUnderscores() {
		String[] good = { "abc", "a_1", "abcdefghij12345" };
		// The rejected passwords are: too short, too long, upper case, a hyphen, a space and
		// non-ASCII letters.
		String[] bad = { "ab", "abcdefghij123456", "Abc", "ab-c", "ab c", "密码密码" };
		for (String pass : good) {
			assertEquals(pass, true, Utils.checkPassword(pass));
		}
		for (String pass : bad) {
			assertEquals(pass, false, Utils.checkPassword(pass));
		}
	}
}

import org.junit.After;
import org.junit.BeforeClass;

/** Tests of one phone: the MIDlet starts once for the class, and each test ends in the main menu. */
public abstract class OnePhoneTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.startToMenu();
	}

	@After
	public void leave() throws Exception {
		Phone.backToMenu();
	}
}

/*
 * JUnit tests drive Proc_Servo_Control without a window. Each test puts a mouse position and
 * button into the fields the pad reads, calls mousePressed() through click, then checks the
 * outgoing message msgTx and state fields such as servoPin, servoVal, the limits and the modes. A
 * fresh instance is built and reset before every test, so tests share no state. Motion and quiver
 * tests call the per-frame methods directly in place of draw(). The COM port test starts an
 * external stub script that provides a serial device.
 */
import static org.junit.Assert.*;

import java.io.File;
import org.junit.Before;
import org.junit.Test;
import processing.core.PConstants;

/**************************************************
 * Proc_Servo_Control tests
 *   drive the pad as a user does, without a window:
 *   mX/mY as mouseMoved() sets them, then mousePressed()
 */
public class Proc_Servo_ControlTest {

/**
 * Instance under test, replaced by setUp before each test.
 */
Proc_Servo_Control p;

@Before
public void setUp() {
   p = new Proc_Servo_Control();
   p.resetFlags();             // as setup() does
}

/**
 * Left-button shorthand, used by every test except the right-click that closes the port.
 */
void click(int zX, int zY) {
   click(zX, zY, PConstants.LEFT);
}

/**
 * Setting mouseButton lets the handlers tell a left click from a right click.
 */
void click(int zX, int zY, int zB) {
   p.mX = zX;
   p.mY = zY;
   p.mouseButton = zB;
   p.mousePressed();
}

/**************************************************
* servo pin
*/
@Test
public void pinClickPicksDropsAndKeepsItsPosition() {
   // Clicking the same pin twice toggles it: the first click sends SP0. and selects pin 0, the
   // second sends SD. and clears servoPin to -1.
   click(225, 80);
   assertEquals("SP0.", p.msgTx);
   assertEquals("0", p.msgCh);
   assertEquals(0, p.servoPin);
   click(225, 80);
   assertEquals("SD.", p.msgTx);
   assertEquals("---", p.msgCh);
   assertEquals(-1, p.servoPin);
   click(375, 120);                 // second row
   assertEquals("SP10.", p.msgTx);
   click(551, 80);                  // right edge is still pin 6
   assertEquals("SP6.", p.msgTx);
   // Each pin keeps its own position: pin 6, stepped to 1501, reports 1501 again after pin 1 at
   // 1500 was selected in between.
   click(654, 180);                 // step up: pin 6 at 1501
   click(275, 80);                  // pin 1 has its own 1500
   assertEquals(1500, p.servoVal);
   click(551, 80);
   assertEquals(1501, p.servoVal);
}

/**************************************************
* position: slider, step buttons, centre
*/
@Test
public void sliderStepsAndCentreSendPosition() {
   click(285, 180);                 // 115 of 460 px
   assertEquals("SM950.", p.msgTx);
   // Step buttons move the position by one, 950 down to 949 and back up to 950.
   click(145, 180);
   assertEquals("SM949.", p.msgTx);
   click(654, 180);
   assertEquals("SM950.", p.msgTx);
   click(160, 180);                 // left of 170 is LL
   assertEquals("SM400.", p.msgTx);
   // With the position already at LL 400, a step down leaves servoVal unchanged.
   click(145, 180);                 // no step below LL
   assertEquals(400, p.servoVal);
   click(400, 210);
   assertEquals("SM1500.", p.msgTx);
}

/**************************************************
* angle mode
*/
@Test
public void angleModeButtonsSwitchDegreesAndMicroseconds() {
   // The button at 600,80 selects degree mode (angleMode 0), and the centre button then sends
   // SA90. instead of SM1500.
   click(600, 80);
   assertEquals(0, p.angleMode);
   click(400, 210);
   assertEquals("SA90.", p.msgTx);
   // In degree mode a step moves servoVal by several microseconds, 1500 to 1507 and then down to
   // 1502, while the angle sent stays 90.
   click(654, 180);                 // a step is a degree
   assertEquals("SA90.", p.msgTx);
   assertEquals(1507, p.servoVal);
   click(145, 180);
   assertEquals(1502, p.servoVal);
   click(600, 120);
   assertEquals(1, p.angleMode);
   click(400, 210);
   assertEquals("SM1500.", p.msgTx);
}

/**************************************************
* limits
*/
@Test
public void limitButtonsStepClampAndSetFromPosition() {
   // Limit buttons: 120 raises LL, 40 lowers it, 675 lowers UL and 755 raises it, and each sends
   // SL or SU with the new value.
   click(120, 180);
   assertEquals("SL401.", p.msgTx);
   click(40, 180);
   click(40, 180);                  // not below servoMin
   assertEquals("SL400.", p.msgTx);
   click(755, 180);                 // not above servoMax
   assertEquals("SU2600.", p.msgTx);
   click(675, 180);
   assertEquals("SU2599.", p.msgTx);
   click(600, 80);                  // degree mode: steps do nothing
   click(675, 180);
   assertEquals(2599, p.servoVUL);
   assertEquals("SU2599.", p.msgTx);
   click(600, 120);
   click(755, 180);
   assertEquals("SU2600.", p.msgTx);
   // The slider at 285 sets position 950, then the buttons at 80 and 700 copy it into LL and UL.
   click(285, 180);
   click(80, 180);                  // set LL to the position
   assertEquals("SL950.", p.msgTx);
   click(700, 180);                 // set UL to it too
   assertEquals("SU950.", p.msgTx);
   click(675, 180);                 // UL down drags LL along
   assertEquals(949, p.servoVLL);
   assertEquals(949, p.servoVUL);
   click(120, 180);                 // LL up pushes UL along
   assertEquals(950, p.servoVLL);
   assertEquals(950, p.servoVUL);
   assertEquals(950, p.servoVal);
   // With LL equal to UL, the centre button in degree mode sends SA0.
   click(600, 80);                  // degrees with LL == UL
   click(400, 210);
   assertEquals("SA0.", p.msgTx);
}

/**************************************************
* reset
*/
@Test
public void resetSendsBangAndRestoresDefaults() {
   // Changes pin, position, LL, angle mode and control mode before the reset button at 70,100, so
   // each default checked below has actually been altered.
   click(225, 80);
   click(285, 180);
   click(80, 180);
   click(600, 80);
   click(280, 300);
   click(70, 100);
   assertEquals("!", p.msgTx);
   assertEquals(-1, p.servoPin);
   assertEquals(400, p.servoVLL);
   assertEquals(2600, p.servoVUL);
   assertEquals(1500, p.servoVal);
   assertEquals(1, p.angleMode);
   assertEquals(0, p.ctrlMode);
   // PWM[0] returning to 1500 shows the per-pin positions are reset too.
   assertEquals(1500, p.PWM[0]);
}

/**************************************************
* motion modes, period and cycles
*/
void runMode(int zX, int zMode) {
   click(zX, 300);
   assertEquals(zMode, p.ctrlMode);
   // Cleared so each mode's cycle count starts from zero.
   p.cycles = 0;
   int zMin = p.servoVUL;
   int zMax = p.servoVLL;
   for (int zI = 0; zI < 2 * p.period; zI++) {
      switch(zMode) {
         case 1: p.doSquare(); break;
         case 2: p.doTriangle(); break;
         case 3: p.doSine(); break;
         case 4: p.doSwing(); break;
      }
      assertTrue(p.servoVal >= p.servoVLL && p.servoVal <= p.servoVUL);
      zMin = Math.min(zMin, p.servoVal);
      zMax = Math.max(zMax, p.servoVal);
   }
   assertEquals(1, p.cycles);
   assertTrue(zMax - zMin > (p.servoVUL - p.servoVLL) * 9 / 10);
}

@Test
public void motionModesStayWithinLimitsAndCountCycles() {
   click(285, 180);
   click(80, 180);                  // LL 950
   runMode(280, 1);
   runMode(380, 2);
   runMode(480, 3);
   runMode(580, 4);
   click(80, 300);
   assertEquals(0, p.ctrlMode);

   // Period buttons: 675 steps down by one, 755 up, 700 sets 20; fifteen steps down from 20
   // stopping at 10 shows the lower bound.
   click(675, 310);
   assertEquals(59, p.period);
   click(755, 310);
   assertEquals(60, p.period);
   click(700, 310);
   assertEquals(20, p.period);
   for (int zI = 0; zI < 15; zI++) {
      click(675, 310);
   }
   assertEquals(10, p.period);
   // The button at 700,345 clears the cycle count.
   click(700, 345);
   assertEquals(0, p.cycles);
}

/**************************************************
* quiver
*/
@Test
public void quiverAlternatesAroundPositionAndStops() {
   click(180, 300);
   assertEquals(1, p.quiverFlag);
   // The first call sends the position plus 48. It holds for five calls, then flips to the
   // position minus 48.
   p.doQuiver();
   assertEquals("SM1548.", p.msgTx);
   for (int zI = 0; zI < 4; zI++) {
      p.doQuiver();
   }
   assertEquals("SM1548.", p.msgTx);   // holds 5 steps
   p.doQuiver();
   assertEquals("SM1452.", p.msgTx);
   click(180, 300);
   assertEquals(-1, p.quiverFlag);
   p.setQuiverOFF();                // draw() does, on quiverFlag < 0
   assertEquals("SM1500.", p.msgTx);
   // After square mode is selected, the quiver click leaves quiverFlag at 0.
   click(280, 300);                 // no quiver outside manual mode
   click(180, 300);
   assertEquals(0, p.quiverFlag);
}

/**************************************************
* ping, mouse position display
*/
@Test
public void pingAndMouseDisplayToggle() {
   // Ping starts on, so the first click turns it off.
   click(700, 120);
   assertEquals(0, p.pingON);
   click(700, 120);
   assertEquals(1, p.pingON);
   click(10, 10);
   assertEquals(1, p.mON);
   click(10, 10);
   assertEquals(0, p.mON);
}

/**************************************************
* COM port and Rx, through stubs/servo-device
*/
@Test
public void comPortOpensEchoesIntoRxAndCloses() throws Exception {
   // The port name must match the device the stub creates. Waits up to 100 polls of 50 ms for it
   // to appear, then calls getCOMPort up to 20 times.
   String zPort = "/dev/ttyUSB9";
   Process zDev = new ProcessBuilder("bash", "stubs/servo-device", zPort).inheritIO().start();
   try {
      for (int zI = 0; zI < 100 && !new File(zPort).exists(); zI++) {
         Thread.sleep(50);
      }
      for (int zI = 0; zI < 20 && !zPort.equals(p.msgCOM); zI++) {
         p.getCOMPort();
      }
      assertEquals(zPort, p.msgCOM);
      assertEquals(1, p.comFlag);
      click(225, 80);
      // Polled because the stub echoes the sent message back into msgRx asynchronously.
      for (int zI = 0; zI < 100 && !"SP0.".equals(p.msgRx); zI++) {
         Thread.sleep(50);
      }
      assertEquals("SP0.", p.msgRx);
      click(130, 243, PConstants.RIGHT);
      assertEquals("----", p.msgCOM);
      assertEquals(0, p.comFlag);
   }
   finally {
      // Runs in finally so the stub process ends even when an assertion fails.
      zDev.destroy();
      zDev.waitFor();
   }
}
}

/*
 * Drives a serial servo controller from a fixed-layout screen. Mouse presses on screen regions are
 * tested in mousePressed and repeated by mouseRepeat while the button is held. They change the
 * servo value, its limits, the selected pin, the angle mode and the waveform mode, and each change
 * becomes a short text command such as "SM1500." passed to usbPortWrite. draw paces itself by
 * busy-waiting, steps the active waveform every second frame, pings the port, and repaints only
 * when drawFlag is raised. All state lives in shared fields; setXSlider keeps servoVal between
 * servoVLL and servoVUL and maps it to the slider x position JoyXval.
 */
import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

public class Proc_Servo_Control extends PApplet {

/**************************************************
 * Servo Controller
 *           Graphical User Interface
 *
  to COM port:
   RESET          !
   SET ANGLE MODE SM[value].
   SET DEG  MODE  SA[value].
   SET LL         SL[value].
   SET UL         SU[value].
   SET PIN        SP[value].
   SET DIS        SD.
*
**************************************************/

Serial usbPort;

/**
 * Above 0 means raw mode: values are shown and sent as they are with SM. At 0 (degree mode),
 * values are scaled to 0..180 between the two limits and sent with SA.
 */
int angleMode;
/**
 * 1 while usbPort is open. usbPortWrite and closeCOMPort check it, so writes are dropped while it
 * is 0.
 */
int comFlag = 0;
int comListLength = 0;
String comName = "";
/**
 * Index into Serial.list(). getCOMPort advances it before opening, so each left click moves on to
 * the next port. With three ports, the first open uses index 1.
 */
int comPnt = 0;
/**
 * Selects the generator stepped by draw: 0 is manual (optionally with quiver), 1 doSquare, 2
 * doTriangle, 3 doSine, 4 doSwing.
 */
int ctrlMode;
int cycles;
String data = "";               // incoming serial data
/**
 * Raised by anything that changes the display. draw repaints the whole screen once and then clears
 * it.
 */
int drawFlag = 1;
/**
 * Scratch float shared by the slider step functions and doSine.
 */
float zF;

PImage img;                 // Image Background
int index = 0;
int interval = 10;

/**
 * Pixel range of the slider knob centre. Its 460-pixel span maps linearly onto servoVLL..servoVUL.
 */
int JoyX0 = 170;
int JoyX1 = 630;
int JoyXval;
int keyDwn = 0;
/**
 * Line feed character code, used to split incoming replies into lines.
 */
int LF = 10;
/**
 * 1 while a mouse button is held. It enables auto-repeat in draw.
 */
int mDown;
int mON;
/**
 * Frames left before the next mouseRepeat call.
 */
int mTO;
int mX;                   // mouse X position
int mY;
String msgCh;
String msgCOM = "None";
String msgRx = "";
String msgTx = "";
int mXL;
int mYL;
/**
 * Time in millis() that the current frame must reach before draw returns.
 */
int nextMillis = 0;
/**
 * Generator steps per half cycle. Steps happen every second frame, so the default 60 gives a half
 * cycle of at least 120 frames.
 */
int period;
/**
 * Half-cycle selector for the generators. cycles is incremented on each change from 1 back to 0.
 */
int phase;
int pingON = 1;
/**
 * Which side of servoVal the last quiver command used. drawLamps blinks the quiver lamp from it.
 */
int qPhase;
/**
 * Above 0 it is a countdown while quivering, -1 asks draw to stop quivering, and 0 means off.
 */
int quiverFlag;
/**
 * Quiver offset added to and subtracted from servoVal. calcQV recomputes it from the limit range.
 */
int qVal;
int refreshFlag = 1;
/**
 * servoMin and servoMax are hard bounds for the limit buttons.
 */
int servoMin;
int servoMax;
int servoMMD;
/**
 * -1 when no pin is selected, otherwise an index 0..13 into PWM.
 */
int servoPin = 0;
/**
 * Last value sent from the slider. readXSlider uses it to skip sending a value that did not
 * change.
 */
int servoLast = 0;
int servoSwp;
int servoVal;
int servoVLL;
int servoVUL;
/**
 * Set when a press lands on the slider track. It lets mouseDragged move the slider and stops
 * mouseRepeat from stepping the arrow buttons.
 */
int sliderDwn;

/**
 * TR, TG and TB are the text fill colour. Draw helpers set TR to 255 to show a field in red and
 * put it back to 0 afterwards.
 */
int TB = 0;
int TG = 0;
int tick = 0;
/**
 * Steps left in the current half cycle of a generator.
 */
int timeCnt;
/**
 * Frame divider: counts down from 2 so the generators run every second frame.
 */
int TMC;
int TR = 0;
int upDwnFlg = 0;
/**
 * Remembered value for each of the 14 pins. It is restored when a pin is selected again.
 */
int[] PWM = new int[14];

/**************************************************
* setup
*/
public void setup() {
   mON = 0;                // mouse display ON=1
   // Sets limits 400..2600, raw mode, manual mode and no pin. It centres servoVal at 1500, which
   // puts the knob at 170 + (1100*460)/2200 = 400 pixels.
   resetFlags();
   textSize(14);
   loadScrn(0);
   // Tries to open a serial port at start-up. A failure shows "-Error-" or "-NA-" instead of
   // stopping the sketch.
   getCOMPort();
   delay(100);
   centreJoyX();
   println("Ready!");
}

/**************************************************
* draw
*/
public void draw() {
   // With TMC reset to 2, the generator step below runs on every second frame.
   TMC--;
   if (TMC < 1) {
      TMC = 2;
      switch(ctrlMode) {
         case 0:
            // Quiver runs only in manual mode. A negative flag, set by a second press in
            // setQuiver, makes setQuiverOFF send the resting value once.
            if (quiverFlag > 0) {
               doQuiver();
            }
            else if (quiverFlag < 0) {
               setQuiverOFF();
            }
            break;
         case 1:
            doSquare();
            break;
         case 2:
            doTriangle();
            break;
         case 3:
            doSine();
            break;
         case 4:
            doSwing();
            break;
      }
   }
   // While a button is held, the first repeat comes after 30 frames and later ones every 4 frames.
   if (mDown > 0) {
      mTO--;
      if (mTO < 1) {
         mouseRepeat();
         mTO = 4;
      }
   }
   if (drawFlag > 0) {
      // The background image is drawn first because every helper after it draws on top.
      background(img);  // copy image to screen
      drawChMsg();
      drawServoVal();
      drawLamps();
      drawLLMsg();
      drawULMsg();
      drawJoyX();
      drawCOMMsg();
      drawRxMsg();
      drawTxMsg();
      drawFreq();
      drawCycles();
      if (mON > 0) {
         drawMouseXY();
      }
      drawFlag = 0;
   }
   // Busy-waits on the sketch thread until nextMillis, so each frame takes at least interval (10)
   // milliseconds.
   while (millis() < nextMillis) {}
   nextMillis = millis() + interval;
   // Sends "~" every 50 frames while ping is on. getCOMPort sets tick to 100, so the first ping
   // after opening a port comes later.
   if (pingON > 0) {
      tick--;
      if (tick < 1) {
         tick = 50;
         usbPortWrite("~");
      }
   }
}

/**************************************************
* key interrupts
*/
public void keyPressed() {
   keyDwn = 1;
}

public void keyReleased() {
   keyDwn = 0;
}

/**************************************************
* mouse
*/
public void mouseDragged() {
   mX = mouseX;
   mY = mouseY;
   // Dragging moves the servo only if the press started on the slider track. readXSlider then
   // clamps the x position to 170..630.
   if (sliderDwn > 0) {
      if ((mX >= 150) && (mX <= 650)) {
         readXSlider();
      }
   }
}

public void mouseMoved(){
   mX = mouseX;
   mY = mouseY;
   if (mON > 0) {
      drawFlag = 1;
   }
}

/**
 * Hit tests use mX and mY from the last move or drag event. The tests are separate ifs, so every
 * region that contains the point fires.
 */
public void mousePressed(){
   mDown = 1;
   // Sets the wait before the first auto-repeat of a held button.
   mTO = 30;
   if ((mX < 26) && (mY < 26)) {
      toggleMouseON();
   }
   // The pin grid is two rows of seven buttons. sendPin works out which one was hit.
   if ((mX > 198) && (mX < 552) && (mY > 63) && (mY < 144)) {  // servo selection
      sendPin();
   }

   if ((mX > 575) && (mX < 664)) {
      if ((mY > 63) && (mY < 104)) {
         setAngleMode(0);
      }
      if ((mY > 103) && (mY < 144)) {
         setAngleMode(1);
      }
   }

   if ((mX > 672) && (mX < 760) && (mY > 103) && (mY < 144)) {
      togglePing();
   }

   // The arrow buttons at either end of the slider step the value once here and then repeat
   // through mouseRepeat.
   if ((mX >= 136) && (mX < 155) && (mY >= 162) && (mY <= 196)) {
      decXSlider();
   }
   if ((mX > 645) && (mX <= 663) && (mY >= 162) && (mY <= 196)) {
      incXSlider();
   }
   // A press on the track jumps the knob to the pointer and arms dragging.
   if ((mX >= 155) && (mX <= 645) && (mY >= 162) && (mY <= 196)) {
      sliderDwn = 1;
      readXSlider();
   }

   if ((mY > 163) && (mY < 195)) {
      if ((mX > 34) && (mX < 52)) {
         setLLValDwn();
      }
      if ((mX > 112) && (mX < 129)) {
         setLLValUp();
      }
      if ((mX > 669) && (mX < 686)) {
         setULValDwn();
      }
      if ((mX > 749) && (mX < 764)) {
         setULValUp();
      }
   }

   // The limit value fields copy the current servo value into the lower or upper limit.
   if ((mY > 167) && (mY <= 190)) {
      if ((mX >= 53) && (mX <= 112)) {
         setLL();
      }
      if ((mX >= 686) && (mX <= 746)) {
         setUL();
      }
   }

// RESET
   if ((mX > 34) && (mX < 115) && (mY > 62) && (mY < 144)) {
      sendRESET();
   }

// CENTRE SERVO
   if ((mX > 384) && (mX < 415) && (mY > 198)  && (mY < 222)) {
      centreServo();
   }

// COM Port
   if ((mX > 88) && (mX < 176) && (mY > 231)  && (mY < 256)) {
      // A left click moves on to the next port; a right click closes the port.
      if (mouseButton == LEFT) {
         getCOMPort();
      }
      else if (mouseButton == RIGHT) {
         closeCOMPort();
      }
   }

// ctrl Mode
   if ((mY > 277) && (mY < 375)) {
      if ((mX > 34) && (mX < 133)) {
         setMode(0);
      }
      if ((mX > 135) && (mX < 233)) {
         // The second mode button toggles quiver instead of changing ctrlMode.
         setQuiver();
      }
      if ((mX > 235) && (mX < 334)) {
         setMode(1);
      }
      if ((mX > 336) && (mX < 435)) {
         setMode(2);
      }
      if ((mX > 437) && (mX < 536)) {
         setMode(3);
      }

      if ((mX > 537) && (mX < 636)) {
         setMode(4);
      }
   }

   if ((mY > 295) && (mY < 328)) {
      if ((mX > 669) && (mX < 686)) {
         decPeriod();
      }
      if ((mX > 685) && (mX < 748)) {
         // The middle of the period control sets period to 20, while setMode uses 60.
         period = 20;
         drawFlag = 1;
      }
      if ((mX > 747) && (mX < 764)) {
         incPeriod();
      }
   }

   if ((mX > 669) && (mX < 764) && (mY > 333)  && (mY < 359)) {
      cycles = 0;
      drawFlag = 1;
   }
}

public void mouseReleased() {
   mX = mouseX;
   mY = mouseY;
   // Releasing stops auto-repeat and slider dragging.
   mDown = 0;
   sliderDwn = 0;
}

/**
 * Called from draw while a button is held. Arrow and limit buttons repeat only when the press did
 * not start on the slider; period buttons always repeat.
 */
public void mouseRepeat(){
   mX = mouseX;
   mY = mouseY;
   if (sliderDwn < 1) {
      if ((mX >= 136) && (mX < 155) && (mY >= 162) && (mY <= 196)) {
         decXSlider();
      }
      if ((mX > 645) && (mX <= 663) && (mY >= 162) && (mY <= 196)) {
         incXSlider();
      }
      if ((mY > 163) && (mY < 195)) {
         if ((mX > 34) && (mX < 52)) {
            setLLValDwn();
         }
         if ((mX > 112) && (mX < 129)) {
            setLLValUp();
         }
         if ((mX > 669) && (mX < 686)) {
            setULValDwn();
         }
         if ((mX > 749) && (mX < 764)) {
            setULValUp();
         }
      }
   }
   if ((mY > 295) && (mY < 328)) {
      if ((mX > 669) && (mX < 686)) {
         decPeriod();
      }
      if ((mX > 747) && (mX < 764)) {
         incPeriod();
      }
   }
}

/**************************************************
* serialEvent
*/
public void serialEvent(Serial eport) {
   // Called once a full line has arrived, because getCOMPort set bufferUntil(LF). trim removes the
   // line ending before the reply is shown.
   data =  eport.readStringUntil(LF);     // get the string until the LF
   msgRx = trim(data);
   data = "";
   println(msgRx);              // DEBUG  incoming device response
   drawFlag = 1;                // force screen refresh
}

/**************************************************
* drawChMsg
*/
public void drawChMsg() {
   // The pin field is shown in red while no pin is selected.
   if (servoPin < 0) {
      TR = 255;
   }
   drawTxtCtrField(msgCh, 475, 35);
   TR = 0;
}

/**************************************************
* drawCOMMsg
*/
public void drawCOMMsg() {
   // The port name is shown in red while the port is closed.
   if (comFlag < 1) {
      TR = 255;
   }
   drawTxtCtrField(msgCOM, 132, 237);
   TR = 0;
}

/**************************************************
* drawCycles
*/
public void drawCycles() {
   // The cycle count is shown in red in manual mode, where no generator runs.
   if (ctrlMode < 1) {
      TR = 255;
   }
   drawTxtField(str(cycles), 676, 341);
   TR = 0;
}

/**************************************************
* drawFreq
*/
public void drawFreq() {
   if (ctrlMode < 1) {
      TR = 255;
   }
   drawTxtCtrField(str(period), 716, 307);
   TR = 0;
}

/**************************************************
* drawJoyX
*/
public void drawJoyX () {
   // The knob is 40 pixels wide, centred on JoyXval.
   int zXw = 20;
   stroke(0, 0, 0);
   strokeWeight(2);
   fill(255, 255, 255);
   rect((JoyXval-zXw), 159, zXw+zXw, 40);
}

/**************************************************
* drawLamps
*/
public void drawLamps() {
   fill(20, 210, 0);
   stroke(0, 0, 0);
   strokeWeight(1);
   // Green lamps show the angle mode and the ping state. A red dot marks the active mode, and the
   // quiver dot turns blue on alternate quiver steps.
   if (angleMode < 1) {
      rect(649, 69, 9, 29);
   }
   else {
      rect(649, 109, 9, 29);
   }
   if (pingON > 0) {
      rect(745, 109, 9, 29);
   }
   fill(255, 50, 0);
   switch(ctrlMode) {
      case 0:
         ellipse(116, 296, 21, 21);
         if (quiverFlag > 0) {
            if (qPhase > 0) {
               fill(0, 100, 255);
               ellipse(216, 296, 21, 21);
            }
         }
         break;
      case 1:
         ellipse(317, 296, 21, 21);
         break;
      case 2:
         ellipse(418, 296, 21, 21);
         break;
      case 3:
         ellipse(518, 296, 21, 21);
         break;
      case 4:
         ellipse(619, 296, 21, 21);
         break;
   }
}

/**************************************************
* drawLLMsg
*/
public void drawLLMsg() {
   // The limit is shown in red while in degree mode, where the limit buttons do nothing.
   if (angleMode < 1) {
      TR = 255;
   }
   if (angleMode > 0) {
      drawTxtCtrField(str(servoVLL), 83, 173);
      TR=0;
   }
   else {
      drawTxtCtrField(str(PApplet.parseInt((servoVLL - servoVLL)*180) / max(1, servoVUL - servoVLL)), 83, 173);
      TR=0;
   }
   TR=0;
}

/**************************************************
* drawMouseXY
*/
public void drawMouseXY() {
   int zX;
   int zY;
   stroke(255, 0, 0, 128);
   strokeWeight(1);
   line(0, mY, 799, mY);
   line(mX, 0, mX, 407);
   // The readout box moves to the other side of the crosshair near the right or bottom edge. At mX
   // 700 the box spans x 630..694.
   if (mX > 400) {
      zX = mX - 70;
   }
   else {
      zX = mX + 6;
   }
   if (mY >204) {
      zY = mY - 38;
   }
   else {
      zY = mY + 8;
   }
   stroke(0, 0, 0);
   fill(255, 255, 255);
   rect(zX, zY, 64, 30);
   fill(0, 0, 0);
   text("X=" + mX, zX+4, zY+14);
   text("Y=" + mY, zX+4, zY+28);
   mXL = mX;
   mYL = mY;
}

/**************************************************
* drawRxMsg
*/
public void drawRxMsg() {
   drawTxtField(msgRx, 246, 237);
}

/**************************************************
* drawServoVal
*/
public void drawServoVal() {
   if (angleMode > 0) {
      drawTxtCtrField(str(servoVal), 583, 35);
   }
   else {
      // Degree mode scales between the limits with integer maths. For 1500 with limits 400..2600:
      // (1100*180)/2200 = 90. The max(1, …) avoids dividing by zero when the limits are equal.
      drawTxtCtrField(str(PApplet.parseInt((servoVal - servoVLL)*180)/max(1, servoVUL - servoVLL)), 583, 35);
   }
}

/**************************************************
* drawTxMsg
*/
public void drawTxMsg() {
   drawTxtField(msgTx, 540, 237);
}

/**************************************************
* drawTxtCtrField
*/
public void drawTxtCtrField(String zM, int zX, int zY) {
   noStroke();
   fill(TR, TG, TB);
   textAlign(CENTER);
   // The y+12 offset puts the text baseline inside a field whose top edge is at zY.
   text(zM, zX, zY+12);
}

/**************************************************
* drawTxtField
*/
public void drawTxtField(String zM, int zX, int zY) {
   noStroke();
   fill(TR, TG, TB);
   textAlign(LEFT);
   text(zM, zX+4, zY+12);
}

/**************************************************
* drawULMsg
*/
public void drawULMsg() {
   if (angleMode < 1) {
      TR = 255;
   }
   if (angleMode > 0) {
      drawTxtCtrField(str(servoVUL), 719, 173);
      TR = 0;
   }
   else {
      // In degree mode this gives 180 when the limits differ and 0 when they are equal.
      drawTxtCtrField(str(PApplet.parseInt((servoVUL - servoVLL)*180) / max(1, servoVUL - servoVLL)), 719, 173);
      TR = 0;
   }
   TR = 0;
}

/**************************************************
* quiver functions
*/
public void calcQV() {
   // Integer division. The default range 2200 gives a quiver offset of 48.
   qVal = (servoVUL - servoVLL) / 45;
}

/**************************************************
* centreJoyX
*/
public void centreJoyX() {
   // Midpoint of the limits with integer division. Limits 400..2600 give 1500.
   servoVal = servoVLL + (servoVUL-servoVLL)/2;
   setXSlider();
   drawFlag = 1;
}

/**************************************************
* centreServo
*/
public void centreServo() {
   centreJoyX();
   // Sends even when the value did not change, because setXSlider sends only when clamping moves
   // the value.
   servoLast = servoVal;
   sendAngle();
}

/**************************************************
* closeCOMPort
*/
public void closeCOMPort() {
   if (comFlag > 0) {
      // Clearing comFlag turns later writes into no-ops until a port is opened again.
      usbPort.clear();
      usbPort.stop();
      comFlag = 0;
      msgCOM = "----";
      drawFlag = 1;
      println("COM Port Closed");
   }
}

/**************************************************
* dec period
*/
public void decPeriod() {
   // The period never goes below 10 steps.
   if (period > 10) {
      period--;
      drawFlag = 1;
   }
}

/**************************************************
* dec X slider
*/
public void decXSlider() {
   // In raw mode a press steps the value by one unit.
   if (servoVal > servoVLL) {
      servoLast = servoVal;
      if (angleMode > 0) {
         servoVal--;
         if (servoPin >= 0) {
            PWM[servoPin] = servoVal;
         }
      }
      else {
         zF = servoVal;
         // Degree mode steps one degree on a fixed scale of 1000 units per 180 degrees from 1000,
         // not on the limits. For 1500: 90.27, then 89.27, then parseInt(495.94) + 1000 = 1495.
         zF = 0.27f + ((zF-1000.0f)*180.0f)/1000.0f;
         zF--;
         servoVal = PApplet.parseInt((zF*1000.0f)/180.0f) + 1000;
         servoVal = max(servoVal, servoVLL);
         if (servoPin >= 0) {
            PWM[servoPin] = servoVal;
         }
      }
      // setXSlider runs before sending so the knob position matches the value that is sent.
      setXSlider();
      sendAngle();
   }
}

/**************************************************
* doQuiver
*/
public void doQuiver() {
   quiverFlag--;
   if (quiverFlag < 1) {
      // The flag is reset to 5, so quiver commands go out every fifth step. servoVal itself stays
      // unchanged; with 1500 and offset 48, "SM1548." and "SM1452." alternate.
      quiverFlag = 5;
      if (qPhase < 1) {
         qPhase = 1;
         msgTx = "SM" + str(servoVal + qVal) +".";
      }
      else {
         qPhase = 0;
         msgTx = "SM" + str(servoVal - qVal) +".";
      }
      usbPortWrite(msgTx);      // snd command string
      drawFlag = 1;
   }
}

/**************************************************
* doSine
*/
public void doSine() {
   // zHA is half the range and zMP the midpoint. Limits 400..2600 give 1100 and 1500.
   float zHA = (servoVUL-servoVLL)/2.0f;
   float zMP = zHA + servoVLL;
   timeCnt--;
   if (timeCnt < 1) {
      timeCnt = period;
      if (phase < 1) {
         phase = 1;
      }
      else {
         phase = 0;
         cycles++;
      }
   }
   if (phase < 1) {
      // Phase 0 traces the half sine above the midpoint as timeCnt falls. With period 60, at
      // timeCnt 30 it is about 1500 + 1100 = 2600. Phase 1 traces the half below.
      zF = zMP + zHA*sin(3.14f*(period-timeCnt)/period);
   }
   else {
      zF = zMP - zHA*sin(3.14f*timeCnt/period);
   }
   servoVal = PApplet.parseInt(zF);
   setXSlider();
   sendAngle();
   drawFlag = 1;
}

/**************************************************
* doSquare
*/
public void doSquare() {
   // Sends only at the edges, switching between the upper and lower limits every period steps.
   timeCnt--;
   if (timeCnt < 1) {
      timeCnt = period;
      if (phase < 1) {
         phase = 1;
         servoVal = servoVUL;
      }
      else {
         phase = 0;
         servoVal = servoVLL;
         cycles++;
      }
      setXSlider();
      sendAngle();
      drawFlag = 1;
   }
}

/**************************************************
* doSwing
*/
public void doSwing() {
   timeCnt--;
   // Also stops at the midpoint halfway through each half cycle (step 30 of 60). The sequence is
   // limit, centre, other limit, centre.
   if (timeCnt == period/2) {
       servoVal = servoVLL + (servoVUL-servoVLL)/2;
       setXSlider();
       sendAngle();
       drawFlag = 1;
   }
   if (timeCnt < 1) {
      timeCnt = period;
      if (phase < 1) {
         phase = 1;
         servoVal = servoVUL;
      }
      else {
         phase = 0;
         servoVal = servoVLL;
         cycles++;
      }
      setXSlider();
      sendAngle();
      drawFlag = 1;
   }
}

/**************************************************
* doTriangle
*/
public void doTriangle() {
   timeCnt--;
   if (timeCnt < 1) {
      timeCnt = period;
      if (phase < 1) {
         phase = 1;
      }
      else {
         phase = 0;
         cycles++;
      }
   }
   if (phase < 1) {
      // Linear ramp with the multiply done before the divide. With period 60, timeCnt 45 and
      // limits 400..2600: 2200*15/60 + 400 = 950.
      servoVal = (servoVUL - servoVLL) * (period-timeCnt) / period + servoVLL;
   }
   else {
      servoVal = (servoVUL - servoVLL) * timeCnt / period + servoVLL;
   }
   setXSlider();
   sendAngle();
   drawFlag = 1;
}

/**************************************************
* exit
*/
@Override
public void exit() {
   // Sends the reset command to the controller before the sketch closes, with a 20 ms pause first.
   usbPortWrite("!");
   delay(20);
   super.exit();
}

/**************************************************
* getCOMPort
*/
public void getCOMPort() {
  // An open port is closed first, so repeated clicks step through the available ports.
  if (comFlag > 0) {      // close the port
      usbPort.clear();
      usbPort.stop();
      comFlag = 0;
      msgCOM = "----";
      delay(100);
   }
   comListLength = Serial.list().length;
   if (comListLength > 0) {
      comPnt++;
      if (comPnt >= comListLength) {     // incr port ID number
         comPnt = 0;
      }
      comName = Serial.list()[comPnt];
      println(comName);
      try {
         // Opens the port at 115200 baud. If it throws, comFlag stays 0 and the field shows
         // "-Error-".
         usbPort = new Serial(this, comName, 115200);
         if (pingON > 0) {
            tick = 100;
         }
         // Makes serialEvent fire once per complete line.
         usbPort.bufferUntil(LF);     // buffer until LF
         comFlag = 1;
         msgCOM = comName;
      }
      catch(Exception e) {
         comFlag = 0;
         msgCOM = "-Error-";
      }
   }
   else {
      comFlag = 0;
      msgCOM = "-NA-";
   }
   drawFlag = 1;
}

/**************************************************
* inc period
*/
public void incPeriod() {
    period++;
    drawFlag = 1;
}

/**************************************************
* inc X slider
*/
public void incXSlider() {
   if (servoVal < servoVUL) {
      servoLast = servoVal;
      if (angleMode > 0) {
         servoVal++;
         if (servoPin >= 0) {
            PWM[servoPin] = servoVal;
         }
      }
      else {
         zF = servoVal;
         zF = 0.27f + ((zF - 1000.0f)*180.0f)/1000.0f;
         zF++;
         servoVal = PApplet.parseInt((zF*1000.0f)/180.0f) + 1000;
         servoVal = min(servoVal, servoVUL);
         if (servoPin >= 0) {
            PWM[servoPin] = servoVal;
         }
      }
      setXSlider();
      sendAngle();
   }
}

/**************************************************
* loadScrn
*/
public void loadScrn(int zMode) {
   if (zMode == 0) {
      // Only mode 0 loads an image. drawFlag still forces a repaint.
      img = loadImage("Control Pad.png");   // main screen
   }
   drawFlag = 1;
}

/**************************************************
* readXSlider
*/
public void readXSlider() {
   JoyXval = mX;
   JoyXval = max(JoyXval, JoyX0);
   JoyXval = min(JoyXval, JoyX1);
   // Maps the knob pixel to a value. With mX 400 and the default limits: 400 + (230*2200)/460 =
   // 1500.
   servoVal = servoVLL + ((JoyXval-JoyX0) * (servoVUL-servoVLL))/(JoyX1 - JoyX0);
   servoVal = max(servoVal, servoVLL);
   servoVal = min(servoVal, servoVUL);
   // Only a changed value is stored for the pin and sent, so dragging within one value step sends
   // nothing.
   if (servoLast != servoVal) {
      servoLast = servoVal;
      if (servoPin >= 0) {
         PWM[servoPin] = servoVal;
      }
      sendAngle();
   }
   servoLast = servoVal;
}

/**************************************************
* reset flags/variables
*/
public void resetFlags() {
   angleMode = 1;
   ctrlMode = 0;
   cycles = 0;
   msgCh = "---";
   mTO = 0;
   period = 60;
   phase = 0;
   qPhase = 0;
   quiverFlag = 0;
   qVal = 100;
   servoMin = 400;
   servoMax = 2600;
   servoMMD = servoMax - servoMin;
   // No pin is selected after a reset, so slider changes are not stored in PWM.
   servoPin = -1;
   servoSwp = 0;
   servoVal = 1500;
   servoVLL = 400;
   servoVUL = 2600;
   sliderDwn = 0;
   timeCnt = 0;
   TMC = 0;
   centreJoyX();
   // Every pin starts at the same remembered value of 1500.
   for (int zP=0; zP<14; zP++) {
      PWM[zP] = 1500;
   }
}

/**************************************************
* sendAngle
*/
public void sendAngle() {
   if (angleMode > 0) {
      msgTx = "SM" + str(servoVal) +".";
   }
   else {
      // Sends degrees, scaled between the current limits as in drawServoVal.
      msgTx = "SA" + str(PApplet.parseInt((servoVal - servoVLL)*180)/max(1, servoVUL - servoVLL)) +".";
   }
   usbPortWrite(msgTx);      // snd command string
   drawFlag = 1;
}

/**************************************************
* sendButton
*/
public void sendButton(String zS) {
   msgTx = zS;
   usbPortWrite(msgTx);      // snd command string
   drawFlag = 1;
}

/**************************************************
* sendLL
*/
public void sendLL() {
   msgTx = "SL" + str(servoVLL) +".";
   usbPortWrite(msgTx);      // snd command string
   drawFlag = 1;
}

/**************************************************
* sendPin
*/
public void sendPin() {
   // SP<val>.  SD.
   int zPin = (mX - 199)/50;
   // The column comes from 50-pixel buttons starting at x 199, and the lower row adds 7. mX 320
   // and mY 120 give 2 + 7 = 9.
   if (zPin > 6) {          // 7 pins per row
      zPin = 6;
   }
   if (mY > 104) {
      zPin += 7;
   }
   // Before selecting a new pin, the current limits are sent and then the pin command. Pressing
   // the selected pin again sends "SD." and deselects it.
   if (servoPin != zPin) {
      sendLL();
      sendUL();
      msgCh = str(zPin);
      sendButton("SP" + str(zPin) +".");
      servoPin = zPin;
      // Restores the pin's remembered value. setXSlider sends it only if the current limits clamp
      // it.
      servoVal = PWM[servoPin];
      setXSlider();
   }
   else {
      msgCh = "---";
      sendButton("SD.");
      servoPin = -1;
   }
   drawFlag = 1;
}

/**************************************************
* sendRESET
*/
public void sendRESET() {
   msgTx = "!";
   usbPortWrite(msgTx);      // snd command string
   // comFlag, pingON and mON are kept; all other settings return to their defaults.
   resetFlags();
   drawFlag = 1;
}

/**************************************************
* sendUL
*/
public void sendUL() {
   msgTx = "SU" + str(servoVUL) +".";
   usbPortWrite(msgTx);      // snd command string
   drawFlag = 1;
}

/**************************************************
* setAngleMode
*/
public void setAngleMode(int zA) {
   // Changes only how values are shown and sent; servoVal stays the same.
   angleMode = zA;
   drawFlag = 1;
}

/**************************************************
* setLL
*/
public void setLL() {
   // The current value becomes the lower limit. setXSlider then re-maps the knob and calcQV
   // rescales the quiver.
   servoVLL = servoVal;
   setXSlider();
   sendLL();
   calcQV();
}

/**************************************************
* setLLVal
*/
public void setLLValDwn() {
   // The limit buttons act only in raw mode. The lower limit cannot go below servoMin.
   if (angleMode > 0) {
      servoVLL--;
      servoVLL = max(servoMin, servoVLL);
      setXSlider();
      sendLL();
      calcQV();
   }
}
public void setLLValUp() {
   if (angleMode > 0) {
      servoVLL++;
      // Raising the lower limit past the upper one drags the upper limit along, keeping servoVLL
      // at or below servoVUL.
      if (servoVLL > servoVUL) {
         servoVUL = servoVLL;
      }
      servoVLL = min(servoMax, servoVLL);
      servoVUL = min(servoMax, servoVUL);
      setXSlider();
      sendLL();
      calcQV();
   }
}

/**************************************************
* setMode
*/
public void setMode(int zM) {
   // Every mode, including 0, resets phase and the period to 60. timeCnt and cycles are left as
   // they are.
   phase = 0;
   period = 60;
   switch(zM) {
      case 1:
      case 2:
      case 3:
      case 4:
      default:
         ctrlMode = zM;
         drawFlag = 1;
         break;
   }
}
/**************************************************
* setQuiver
*/
public void setQuiver() {
   // Quiver toggles only in manual mode. Arming with a flag of 1 makes the first quiver command go
   // out on the next step.
   if (ctrlMode == 0) {
      if (quiverFlag < 1) {
         quiverFlag = 1;
         qPhase = 0;
         calcQV();
      }
      else {
         // -1 makes draw call setQuiverOFF, which sends the resting value held in servoVal.
         quiverFlag = -1;
         msgTx = "SM" + str(servoVal) +".";
      }
   }
   drawFlag = 1;
}
/**************************************************
* setQuiverOFF
*/
public void setQuiverOFF() {
   quiverFlag = 0;
   msgTx = "SM" + str(servoVal) +".";
   usbPortWrite(msgTx);      // snd command string
   drawFlag = 1;
}

/**************************************************
* setUL
*/
public void setUL() {
   // The current value becomes the upper limit, as setLL does for the lower one.
   servoVUL = servoVal;
   setXSlider();
   sendUL();
   calcQV();
}

/**************************************************
* setULVal
*/
public void setULValDwn() {
   if (angleMode > 0) {
      servoVUL--;
      // Lowering the upper limit below the lower one drags the lower limit down with it. Neither
      // goes below servoMin.
      if (servoVUL < servoVLL) {
         servoVLL = servoVUL;
      }
      servoVLL = max(servoVLL, servoMin);
      servoVUL = max(servoVUL, servoMin);
      setXSlider();
      sendUL();
      calcQV();
   }
}
public void setULValUp() {
   if (angleMode > 0) {
      servoVUL++;
      servoVUL = min(servoMax, servoVUL);
      setXSlider();
      sendUL();
      calcQV();
   }
}

/**************************************************
* setXSlider
*/
public void setXSlider() {
   // The original value is kept to detect whether clamping to the limits changed it.
   int zVal = servoVal;
   servoVal = min(servoVal, servoVUL);
   servoVal = max(servoVal, servoVLL);
   // With equal limits there is no range to divide by, so JoyXval keeps its old position and is
   // only clamped.
   if (servoVUL > servoVLL) {
      JoyXval = JoyX0 + ((servoVal-servoVLL) * (JoyX1 - JoyX0)) / (servoVUL - servoVLL);
   }
   JoyXval = max(JoyX0, JoyXval);
   JoyXval = min(JoyX1, JoyXval);
   // Sends only when clamping moved the value, for example after the upper limit is lowered below
   // it.
   if (zVal != servoVal) {
      servoLast = servoVal;
      sendAngle();
   }
   drawFlag = 1;
}

/**************************************************
* toggleMouseON
*  turns mouse XY display ON/OFF
*/
public void toggleMouseON() {
   if (mON > 0) {
      mON = 0;
   }
   else {
      mON = 1;
   }
   drawFlag = 1;
}

/**************************************************
* togglePing
*  turns COM port ping ON/OFF
*/
public void togglePing() {
   // The green lamp in drawLamps shows this state.
   if (pingON > 0) {
      pingON = 0;
   }
   else {
      pingON = 1;
   }
   drawFlag = 1;
}

/**************************************************
* usbPortWrite
*/
public void usbPortWrite(String zmsg) {
   // Writes are silently dropped while no port is open.
   if (comFlag > 0) {
      usbPort.write(zmsg);             // send data to selected port
   }
}
  /**
   * The 800 x 408 window matches the fixed hit regions in mousePressed.
   */
  public void settings() { 	size(800, 408); }
  static public void main(String[] passedArgs) {
    // The sketch class name comes first, followed by any command-line arguments.
    String[] appletArgs = new String[] { "Proc_Servo_Control" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}

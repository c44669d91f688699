package ir.calvedor.car

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Sign-in by mobile number and SMS code. The MOBILE step asks the view model for a code; the OTP
 * step takes the code, offers a resend once the countdown ends and lets the number be edited.
 * A text button switches to the username and password form and back to the MOBILE step.
 * The view model's error is shown under the fields.
 */
@Composable
internal fun LoginScreen(state: CarUiState, vm: CarViewModel, wide: Boolean) {
    val setMobile = remember(vm) { LoginScreenSetMobile(vm) }
    val setOtp = remember(vm) { LoginScreenSetOtp(vm) }
    val requestLoginOtp = remember(vm) { LoginScreenRequestLoginOtp(vm) }
    val editMobile = remember(vm) { LoginScreenEditMobile(vm) }
    var passwordForm by rememberSaveable { mutableStateOf(false) }
    val submit = {
        if (passwordForm) vm.login() else if (state.loginStep == LoginStep.MOBILE) requestLoginOtp() else vm.confirmLoginOtp()
        Unit
    }
    Row(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The hero picture sits beside the form only on wide screens.
        if (wide) {
            Image(
                painter = painterResource(R.drawable.smart_login_hero),
                contentDescription = null,
                modifier = Modifier.weight(1f).height(320.dp).clip(RoundedCornerShape(24.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            ElevatedCard(Modifier.widthIn(max = 460.dp).fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(painterResource(R.drawable.idistance_logo), null, Modifier.height(40.dp))
                    Text("ورود به حساب", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text(
                        text = if (passwordForm) {
                            "نام کاربری و رمز عبور خود را وارد کنید"
                        } else if (state.loginStep == LoginStep.MOBILE) {
                            "شماره موبایل خود را وارد کنید تا کد ورود پیامک شود"
                        } else {
                            "کد پنج‌رقمی پیامک‌شده به ${state.username} را وارد کنید"
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                    if (passwordForm) {
                        OutlinedTextField(
                            value = state.username,
                            onValueChange = vm::setUsername,
                            label = { Text("نام کاربری") },
                            singleLine = true,
                            enabled = !state.loading,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = state.password,
                            onValueChange = vm::setPassword,
                            label = { Text("رمز عبور") },
                            singleLine = true,
                            enabled = !state.loading,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { submit() }),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else if (state.loginStep == LoginStep.MOBILE) {
                        OutlinedTextField(
                            value = state.username,
                            onValueChange = setMobile,
                            label = { Text("شماره موبایل") },
                            placeholder = { Text("09xxxxxxxxx") },
                            singleLine = true,
                            enabled = !state.loading,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { submit() }),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        OutlinedTextField(
                            value = state.otp,
                            onValueChange = setOtp,
                            label = { Text("کد ورود") },
                            singleLine = true,
                            enabled = !state.loading,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { submit() }),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            TextButton(onClick = editMobile, enabled = !state.loading) {
                                Text("ویرایش شماره")
                            }
                            // A new code can be asked for only when the countdown has ended.
                            TextButton(onClick = requestLoginOtp, enabled = !state.loading && state.otpResendSeconds <= 0) {
                                LoginScreenResendText(state)
                            }
                        }
                    }
                    state.error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                    }
                    Button(
                        onClick = submit,
                        enabled = !state.loading,
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                    ) {
                        // The password form signs in at once, so it takes the confirm label.
                        LoginScreenButtonContent(if (passwordForm) state.copy(loginStep = LoginStep.OTP) else state)
                    }
                    TextButton(onClick = { passwordForm = !passwordForm; editMobile(); setMobile(state.username) }, enabled = !state.loading) {
                        Text(if (passwordForm) "ورود با شماره موبایل و پیامک" else "ورود با نام کاربری و رمز عبور")
                    }
                }
            }
        }
    }
}

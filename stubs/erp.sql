-- Stand-in for the company's ERP tables: only the columns that the app's SQL reads and writes,
-- with a small sample: two lines, a few products (one sold by weight, one with a photo), a client
-- with its own price list, a company with its logo, a seller (pin 1234) and a bank account.
CREATE TABLE lineas (codigo INT PRIMARY KEY, nombre VARCHAR(60) NOT NULL);
CREATE TABLE almacen (
  codigo VARCHAR(20) PRIMARY KEY, nombre VARCHAR(150) NOT NULL, kgmpza VARCHAR(10), linea INT,
  productofraccionario TINYINT(1) DEFAULT 0, precio DECIMAL(14,4) DEFAULT 0, precio2 DECIMAL(8,4),
  precio3 DECIMAL(8,4), precio4 DECIMAL(8,4), precio5 DECIMAL(8,4), precio6 DECIMAL(8,4),
  codigodesactivado TINYINT DEFAULT 0, soloalmacen TINYINT DEFAULT 1, taquillamostrardia TINYINT DEFAULT 0,
  dianomostrar TINYINT DEFAULT 0);
CREATE TABLE clientes (
  id INT AUTO_INCREMENT PRIMARY KEY, nombre VARCHAR(250), telefono VARCHAR(250), direccion VARCHAR(150),
  email VARCHAR(100), fechaalta DATE, horaalta TIME, idempresa INT, vendedor BIGINT, tomarprecionum INT DEFAULT 0,
  referenciaalfanumerica VARCHAR(60), betado TINYINT DEFAULT 0, nombrefactura VARCHAR(250),
  direccionfactura VARCHAR(150), numexterior VARCHAR(20), numinterior VARCHAR(20), colonia VARCHAR(80),
  codigopostal VARCHAR(10), whatsapp VARCHAR(30), mailfactura VARCHAR(100), rfc VARCHAR(15), rfcfactura VARCHAR(15),
  KEY (referenciaalfanumerica));
CREATE TABLE generales (
  id INT PRIMARY KEY, empresa VARCHAR(150), rfc VARCHAR(15), direccion VARCHAR(200), telefono VARCHAR(30),
  email VARCHAR(100), listaprecios INT DEFAULT 0, logo MEDIUMBLOB);
CREATE TABLE generalesbodega (idempresa INT, idbodega INT, usapreciolocal TINYINT DEFAULT 0, PRIMARY KEY (idempresa, idbodega));
CREATE TABLE precios (codigo VARCHAR(20), idempresa INT, idbodega INT, precio DECIMAL(14,4), PRIMARY KEY (codigo, idempresa, idbodega));
CREATE TABLE fotosmercancia (id INT AUTO_INCREMENT PRIMARY KEY, codigo VARCHAR(20), foto MEDIUMBLOB);
CREATE TABLE imagenes (id INT AUTO_INCREMENT PRIMARY KEY, codigo VARCHAR(20), imagen MEDIUMBLOB);
CREATE TABLE empleados (id BIGINT PRIMARY KEY, nombre VARCHAR(100), codigo VARBINARY(64), NoActivado TINYINT DEFAULT 0);
CREATE TABLE cuentas_banco (
  id INT AUTO_INCREMENT PRIMARY KEY, idempresa INT, empresa VARCHAR(150), banco VARCHAR(60), cuenta VARCHAR(30),
  clabe VARCHAR(30), tarjeta VARCHAR(30), email VARCHAR(100), linkpago VARCHAR(250));
CREATE TABLE licencias_tv (id INT AUTO_INCREMENT PRIMARY KEY, id_grupo_propietario VARCHAR(30), tipo_licencia VARCHAR(30));

INSERT INTO lineas VALUES (1, 'Abarrotes'), (2, 'Carnes');
INSERT INTO almacen (codigo, nombre, kgmpza, linea, productofraccionario, precio, precio3, codigodesactivado) VALUES
  ('00001', 'Arroz blanco 1 kg', 'PZA', 1, 0, 30, 10, 0),
  ('00002', 'Frijol negro 1 kg', 'PZA', 1, 0, 40, 10, 0),
  ('00003', 'Bistec de res', 'KG', 2, 1, 180, 10, 0),
  ('7501234567895', 'Aceite vegetal 1 L', 'PZA', 1, 0, 50, 0, 0),
  ('00005', 'Galletas descontinuadas', 'PZA', 1, 0, 15, 0, 1);
INSERT INTO clientes (id, nombre, telefono, direccion, numexterior, colonia, codigopostal, idempresa, tomarprecionum, rfc, betado) VALUES
  (1, 'Tienda La Esperanza', '5551234567', 'Av. Juárez', '120', 'Centro', '06000', 1, 2, 'TES900101AB1', 0),
  (2, 'Miscelánea Ana', '5559876543', 'Calle Pino', '8', 'Las Flores', '06100', 1, 0, '', 0),
  (3, 'Cliente vetado', '5550000000', '', '', '', '', 1, 0, '', 1);
INSERT INTO generales (id, empresa, rfc, direccion, telefono, email, listaprecios, logo) VALUES
  (1, 'Distribuidora Nornelia', 'DNO010101AA1', 'Carretera Norte 45, Monterrey', '8112345678', 'ventas@nornelia.example', 0,
   FROM_BASE64('iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mPgDp5CEmIY1TCqYfhqAAAfvvIB6muMwQAAAABJRU5ErkJggg=='));
INSERT INTO generalesbodega VALUES (1, 1, 0);
INSERT INTO fotosmercancia (codigo, foto) VALUES
  ('00002', FROM_BASE64('iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mM4UaFBEmIY1TCqYfhqAAADaGgQ4a3ZQQAAAABJRU5ErkJggg=='));
INSERT INTO imagenes (codigo, imagen) VALUES
  ('00003', FROM_BASE64('iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mOwmeZGEmIY1TCqYfhqAADSJBgQOdAWHQAAAABJRU5ErkJggg=='));
INSERT INTO empleados VALUES (7, 'Ana López', AES_ENCRYPT('1234', 'AES_KEY_PLACEHOLDER'), 0);
INSERT INTO cuentas_banco (idempresa, empresa, banco, cuenta, clabe, email) VALUES
  (1, 'Distribuidora Nornelia', 'Banco del Norte', '0123456789', '012345678901234567', 'pagos@nornelia.example');
